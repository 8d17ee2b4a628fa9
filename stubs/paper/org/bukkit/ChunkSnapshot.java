// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);
}
