// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent extends BlockExpEvent implements Cancellable {
    private boolean cancel;

    /**
     * Paper's constructor also takes the breaking player.
     */
    public BlockBreakEvent(Block block) {
        super(block);
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
