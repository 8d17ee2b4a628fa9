// Stand-in of an entity on a Paper server (an item, say), for running the plugin here: not a real entity.
package server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

public class StubEntity implements Entity {
    final StubServer server;
    private final EntityType type;
    UUID uuid = UUID.randomUUID();
    private final double height;
    volatile Location location;
    private volatile boolean valid = true;
    public volatile boolean invisible;

    StubEntity(StubServer server, EntityType type, Location location, double height) {
        this.server = server;
        this.type = type;
        this.location = location.clone();
        this.height = height;
    }

    /** Moves the entity; chunks load, unload and are sent as the server's players need them. */
    public boolean teleport(Location to) {
        location = to.clone();
        server.updateChunks();
        return true;
    }

    /** Takes the entity out of the world. */
    public void remove() {
        valid = false;
        server.entities.remove(this);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Vector getVelocity() {
        return new Vector(0, 0, 0);
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    /** The other entities in the same world within the box of the given half sizes around this one. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return server.entities.stream()
            .filter(e -> e != this && e.getWorld() == getWorld()
                && Math.abs(e.location.getX() - location.getX()) <= x
                && Math.abs(e.location.getY() - location.getY()) <= y
                && Math.abs(e.location.getZ() - location.getZ()) <= z)
            .map(e -> (Entity) e).toList();
    }

    /** Runs the task on the next tick. */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.schedule(task, 1, 0, false);
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() {
        return type.name();
    }

    @Override
    public boolean hasPermission(String name) {
        return server.defaultPermission(name, isOp());
    }

    @Override
    public boolean isOp() {
        return false;
    }
}
