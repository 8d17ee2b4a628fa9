// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/**
 * Holds only these constants, unlike Paper's Material, so valueOf on most real block names throws
 * here.
 */
public enum Material {
    AIR(false), WATER(false), GLASS(false),
    STONE(true), DEEPSLATE(true), NETHERRACK(true), END_STONE(true),
    COAL_ORE(true), DEEPSLATE_COAL_ORE(true), IRON_ORE(true), DEEPSLATE_IRON_ORE(true),
    COPPER_ORE(true), DEEPSLATE_COPPER_ORE(true), GOLD_ORE(true), DEEPSLATE_GOLD_ORE(true),
    REDSTONE_ORE(true), DEEPSLATE_REDSTONE_ORE(true), EMERALD_ORE(true), DEEPSLATE_EMERALD_ORE(true),
    LAPIS_ORE(true), DEEPSLATE_LAPIS_ORE(true), DIAMOND_ORE(true), DEEPSLATE_DIAMOND_ORE(true),
    NETHER_GOLD_ORE(true), NETHER_QUARTZ_ORE(true), ANCIENT_DEBRIS(true);

    private final boolean occluding;

    Material(boolean occluding) {
        this.occluding = occluding;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return () -> this;
    }
}
