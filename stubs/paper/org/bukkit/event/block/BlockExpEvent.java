// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockExpEvent extends BlockEvent {
    public BlockExpEvent(Block block) {
        super(block);
    }
}
