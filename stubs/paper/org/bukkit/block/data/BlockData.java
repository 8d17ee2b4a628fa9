// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
