// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    Vector getVelocity();

    double getHeight();

    EntityType getType();

    UUID getUniqueId();

    boolean isValid();

    boolean isInvisible();

    List<Entity> getNearbyEntities(double x, double y, double z);

    EntityScheduler getScheduler();

    default Chunk getChunk() {
        Location loc = getLocation();
        return getWorld().getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
    }

    class Spigot extends CommandSender.Spigot {
    }
}
