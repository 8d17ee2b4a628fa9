// Stand-in of a mob on a Paper server, for running the plugin here: not a real entity.
package server;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class StubMob extends StubEntity implements LivingEntity {
    private final double eyeHeight;

    StubMob(StubServer server, EntityType type, Location location, double height, double eyeHeight) {
        super(server, type, location, height);
        this.eyeHeight = eyeHeight;
    }

    @Override
    public double getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, eyeHeight, 0);
    }
}
