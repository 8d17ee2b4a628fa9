// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    List<Player> getPlayers();

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
