/*
 * Answers whether a block material counts as see-through for the anti-xray and anti-ESP rules. A
 * set of named materials is built once when the class loads; isTransparent checks that set first
 * and then falls back to rules on the enum constant name: suffixes, prefixes and substrings. Waxed
 * copper names are judged by their unwaxed form. Any material that no check matches is treated as
 * solid.
 */
package com.github.lorbedor.stopesp.util;

import java.util.EnumSet;

import org.bukkit.Material;

/**
 * Decides whether a block material is treated as transparent, using an
 * explicit set of materials plus name-based rules.
 */
public class TransparentBlocks {

    /**
     * Filled only by the static block through safeAdd and not changed afterwards. EnumSet keeps
     * contains to a bit lookup, which is cheap even when called for many blocks.
     */
    private static final EnumSet<Material> EXPLICIT_TRANSPARENT = EnumSet.noneOf(Material.class);

    static {
        // Glass
        safeAdd("GLASS");
        // Entries are given as strings rather than Material constants so the class still loads
        // when the server's Material enum lacks some of them. A name missing on the running server
        // is simply dropped, and that material then goes through the name rules in isTransparent.
        safeAdd("GLASS_PANE");
        safeAdd("TINTED_GLASS");
        safeAdd("IRON_BARS");
        safeAdd("CHAIN");

        // Torches & light-sources
        safeAdd("TORCH");
        safeAdd("WALL_TORCH");
        safeAdd("SOUL_TORCH");
        safeAdd("SOUL_WALL_TORCH");
        safeAdd("REDSTONE_TORCH");
        safeAdd("REDSTONE_WALL_TORCH");
        safeAdd("LANTERN");
        safeAdd("SOUL_LANTERN");

        // Vegetation - grass and ferns
        safeAdd("SHORT_GRASS");
        safeAdd("TALL_GRASS");
        safeAdd("FERN");
        safeAdd("LARGE_FERN");
        safeAdd("DEAD_BUSH");

        // Vegetation - aquatic
        safeAdd("SEAGRASS");
        safeAdd("TALL_SEAGRASS");
        safeAdd("KELP");
        safeAdd("KELP_PLANT");

        // Vegetation - growable blocks
        safeAdd("BAMBOO");
        safeAdd("BAMBOO_SAPLING");
        safeAdd("SUGAR_CANE");
        safeAdd("CACTUS");
        safeAdd("SWEET_BERRY_BUSH");

        // Vegetation - vines / cave growth
        safeAdd("CAVE_VINES");
        safeAdd("CAVE_VINES_PLANT");
        safeAdd("SPORE_BLOSSOM");
        safeAdd("HANGING_ROOTS");
        safeAdd("SMALL_DRIPLEAF");
        safeAdd("BIG_DRIPLEAF");
        safeAdd("BIG_DRIPLEAF_STEM");
        safeAdd("GLOW_LICHEN");
        safeAdd("MOSS_CARPET");
        safeAdd("PINK_PETALS");
        safeAdd("PITCHER_PLANT");
        safeAdd("PITCHER_CROP");
        safeAdd("TORCHFLOWER");
        safeAdd("TORCHFLOWER_CROP");

        // Vegetation - saplings
        safeAdd("OAK_SAPLING");
        safeAdd("SPRUCE_SAPLING");
        safeAdd("BIRCH_SAPLING");
        safeAdd("JUNGLE_SAPLING");
        safeAdd("ACACIA_SAPLING");
        safeAdd("DARK_OAK_SAPLING");
        safeAdd("CHERRY_SAPLING");
        safeAdd("MANGROVE_PROPAGULE");
        safeAdd("AZALEA");
        safeAdd("FLOWERING_AZALEA");
        safeAdd("PALE_OAK_SAPLING");

        // Flowers
        safeAdd("DANDELION");
        safeAdd("POPPY");
        safeAdd("BLUE_ORCHID");
        safeAdd("ALLIUM");
        safeAdd("AZURE_BLUET");
        safeAdd("RED_TULIP");
        safeAdd("ORANGE_TULIP");
        safeAdd("WHITE_TULIP");
        safeAdd("PINK_TULIP");
        safeAdd("OXEYE_DAISY");
        safeAdd("CORNFLOWER");
        safeAdd("LILY_OF_THE_VALLEY");
        safeAdd("WITHER_ROSE");
        safeAdd("SUNFLOWER");
        safeAdd("LILAC");
        safeAdd("ROSE_BUSH");
        safeAdd("PEONY");
        safeAdd("LILY_PAD");
        safeAdd("OPEN_EYEBLOSSOM");
        safeAdd("CLOSED_EYEBLOSSOM");
        safeAdd("WILDFLOWERS");
        safeAdd("CACTUS_FLOWER");

        // Mushrooms / fungal
        safeAdd("RED_MUSHROOM");
        safeAdd("BROWN_MUSHROOM");
        safeAdd("CRIMSON_FUNGUS");
        safeAdd("WARPED_FUNGUS");
        safeAdd("CRIMSON_ROOTS");
        safeAdd("WARPED_ROOTS");
        safeAdd("NETHER_SPROUTS");
        safeAdd("WEEPING_VINES");
        safeAdd("WEEPING_VINES_PLANT");
        safeAdd("TWISTING_VINES");
        safeAdd("TWISTING_VINES_PLANT");

        // End plants
        safeAdd("CHORUS_PLANT");
        safeAdd("CHORUS_FLOWER");

        // Drylands / grassland
        safeAdd("SHORT_DRY_GRASS");
        safeAdd("TALL_DRY_GRASS");
        safeAdd("BUSH");
        safeAdd("FIREFLY_BUSH");
        safeAdd("LEAF_LITTER");

        // Misc
        safeAdd("COBWEB");
        safeAdd("LADDER");
        safeAdd("VINE");
        safeAdd("SCAFFOLDING");
        safeAdd("SNOW");
        safeAdd("POWDER_SNOW");

        // Fluids
        safeAdd("WATER");
        safeAdd("LAVA");

        // Redstone / utility
        safeAdd("LEVER");
        safeAdd("TRIPWIRE");
        safeAdd("TRIPWIRE_HOOK");
        safeAdd("STRING");
        safeAdd("LIGHTNING_ROD");
        safeAdd("END_ROD");
        safeAdd("CANDLE");
        safeAdd("FLOWER_POT");
        safeAdd("BREWING_STAND");
        safeAdd("BELL");
        safeAdd("POINTED_DRIPSTONE");
        safeAdd("AMETHYST_CLUSTER");
        safeAdd("SMALL_AMETHYST_BUD");
        safeAdd("MEDIUM_AMETHYST_BUD");
        safeAdd("LARGE_AMETHYST_BUD");

        // Caves / cave blocks
        safeAdd("MANGROVE_ROOTS");
        safeAdd("SCULK_VEIN");
        safeAdd("SCULK_SENSOR");
        safeAdd("CALIBRATED_SCULK_SENSOR");
        safeAdd("CONDUIT");

        // Portals / misc blocks
        safeAdd("NETHER_PORTAL");
        safeAdd("END_PORTAL");
        safeAdd("END_GATEWAY");
        safeAdd("BARRIER");

        // Copper grates (all variants)
        safeAdd("COPPER_GRATE");
        safeAdd("EXPOSED_COPPER_GRATE");
        safeAdd("WEATHERED_COPPER_GRATE");
        safeAdd("OXIDIZED_COPPER_GRATE");
        safeAdd("WAXED_COPPER_GRATE");
        safeAdd("WAXED_EXPOSED_COPPER_GRATE");
        safeAdd("WAXED_WEATHERED_COPPER_GRATE");
        safeAdd("WAXED_OXIDIZED_COPPER_GRATE");

        // Pots, spawners, vaults, moss
        safeAdd("DECORATED_POT");
        safeAdd("TRIAL_SPAWNER");
        safeAdd("VAULT");
        safeAdd("PALE_HANGING_MOSS");
        safeAdd("RESIN_CLUMP");

        // Ice, honey and slime
        safeAdd("ICE");
        safeAdd("FROSTED_ICE");
        safeAdd("HONEY_BLOCK");
        safeAdd("SLIME_BLOCK");

        // Eggs & sea pickle
        safeAdd("TURTLE_EGG");
        safeAdd("SNIFFER_EGG");
        safeAdd("SEA_PICKLE");

        // Campfires / daylight / workstations
        safeAdd("CAMPFIRE");
        safeAdd("SOUL_CAMPFIRE");
        safeAdd("DAYLIGHT_DETECTOR");
        safeAdd("ENCHANTING_TABLE");
        safeAdd("STONECUTTER");
        safeAdd("GRINDSTONE");
        safeAdd("LECTERN");
        safeAdd("COMPOSTER");
        safeAdd("HOPPER");

        // Cauldrons
        safeAdd("CAULDRON");
        safeAdd("WATER_CAULDRON");
        safeAdd("LAVA_CAULDRON");
        safeAdd("POWDER_SNOW_CAULDRON");

        // Anvils
        safeAdd("ANVIL");
        safeAdd("CHIPPED_ANVIL");
        safeAdd("DAMAGED_ANVIL");

        // Other interactables
        safeAdd("CHEST");
        safeAdd("TRAPPED_CHEST");
        safeAdd("ENDER_CHEST");
        safeAdd("DRAGON_EGG");

        // Froglights
        safeAdd("OCHRE_FROGLIGHT");
        safeAdd("VERDANT_FROGLIGHT");
        safeAdd("PEARLESCENT_FROGLIGHT");

        // Crops
        safeAdd("WHEAT");
        safeAdd("CARROTS");
        safeAdd("POTATOES");
        safeAdd("BEETROOTS");
        safeAdd("MELON_STEM");
        safeAdd("PUMPKIN_STEM");
        safeAdd("ATTACHED_MELON_STEM");
        safeAdd("ATTACHED_PUMPKIN_STEM");
        safeAdd("NETHER_WART");

        // Rails
        safeAdd("RAIL");
        safeAdd("POWERED_RAIL");
        safeAdd("DETECTOR_RAIL");
        safeAdd("ACTIVATOR_RAIL");

        // Redstone wiring
        safeAdd("REDSTONE_WIRE");
        safeAdd("REPEATER");
        safeAdd("COMPARATOR");

        // Heads / skulls
        safeAdd("SKELETON_SKULL");
        safeAdd("SKELETON_WALL_SKULL");
        safeAdd("WITHER_SKELETON_SKULL");
        safeAdd("WITHER_SKELETON_WALL_SKULL");
        safeAdd("ZOMBIE_HEAD");
        safeAdd("ZOMBIE_WALL_HEAD");
        safeAdd("PLAYER_HEAD");
        safeAdd("PLAYER_WALL_HEAD");
        safeAdd("CREEPER_HEAD");
        safeAdd("CREEPER_WALL_HEAD");
        safeAdd("DRAGON_HEAD");
        safeAdd("DRAGON_WALL_HEAD");
        safeAdd("PIGLIN_HEAD");
        safeAdd("PIGLIN_WALL_HEAD");
    }

    /**
     * Material.valueOf throws IllegalArgumentException for an unknown name, which is caught here.
     * Listing a name twice does no harm, because EnumSet.add ignores an element that is already
     * present.
     */
    private static void safeAdd(String name) {
        try {
            EXPLICIT_TRANSPARENT.add(Material.valueOf(name));
        } catch (IllegalArgumentException ignored) {
            // entry not present on this server version - skip silently
        }
    }

    /**
     * @return true if {@code material} should be treated as transparent / non-solid by AntiXray and AntiESP rules.
     */
    public static boolean isTransparent(Material material) {
        // Null is treated as transparent. This also decides the WAXED_ branch when unwaxed finds
        // no plain counterpart and returns null.
        if (material == null) return true;
        // isAir is true for every air variant, for example CAVE_AIR and VOID_AIR, not only AIR.
        if (material.isAir()) return true;
        // The explicit set is checked before the name rules and holds materials those rules would
        // miss, such as LADDER, ICE or SUNFLOWER.
        if (EXPLICIT_TRANSPARENT.contains(material)) return true;

        // name() gives the enum constant name in upper case with underscores, which is the form
        // every rule below matches against.
        String name = material.name();

        // Name suffix families.
        if (name.endsWith("_GLASS")) return true;
        // Every suffix check returns true on a match, so their order does not change the result.
        // Matching is purely by name: OAK_STAIRS matches _STAIRS and SPRUCE_FENCE_GATE matches
        // _GATE, and the same holds for any material the server defines with such an ending.
        if (name.endsWith("_GLASS_PANE")) return true;
        if (name.endsWith("_DOOR")) return true;
        if (name.endsWith("_FENCE")) return true;
        if (name.endsWith("_FENCE_GATE")) return true;
        if (name.endsWith("_GATE")) return true;
        if (name.endsWith("_TRAPDOOR")) return true;
        if (name.endsWith("_LEAVES")) return true;
        if (name.endsWith("_SIGN")) return true;
        if (name.endsWith("_WALL_SIGN")) return true;
        if (name.endsWith("_HANGING_SIGN")) return true;
        if (name.endsWith("_BANNER")) return true;
        if (name.endsWith("_WALL_BANNER")) return true;
        if (name.endsWith("_CARPET")) return true;
        if (name.endsWith("_SLAB")) return true;
        if (name.endsWith("_STAIRS")) return true;
        if (name.endsWith("_PRESSURE_PLATE")) return true;
        if (name.endsWith("_BUTTON")) return true;
        if (name.endsWith("_CANDLE")) return true;
        if (name.endsWith("_CANDLE_CAKE")) return true;
        if (name.endsWith("_GRATE")) return true;           // copper grates + variants
        if (name.endsWith("_WALL_HEAD")) return true;
        if (name.endsWith("_WALL_SKULL")) return true;
        // Any constant ending in _HEAD or _SKULL counts, whatever block it names, not only the
        // heads listed explicitly above.
        if (name.endsWith("_HEAD")) return true;
        if (name.endsWith("_SKULL")) return true;
        if (name.endsWith("_SAPLING")) return true;
        if (name.endsWith("_ROOTS")) return true;
        if (name.endsWith("_FUNGUS")) return true;
        if (name.endsWith("_VINES")) return true;
        if (name.endsWith("_VINES_PLANT")) return true;
        if (name.endsWith("_FROGLIGHT")) return true;

        // Naming-prefix families.
        if (name.startsWith("POTTED_")) return true;
        // Only waxed names that no suffix caught reach this point; for example,
        // WAXED_CUT_COPPER_STAIRS already returned at _STAIRS. WAXED_COPPER_BLOCK is stripped to
        // COPPER_BLOCK, which matches no rule, so the result is false. Each recursive call strips
        // the prefix once, so recursion ends as soon as the name no longer starts with WAXED_.
        if (name.startsWith("WAXED_")) return isTransparent(unwaxed(name));

        // Substring families.
        if (name.contains("_FLOWER")) return true;
        // Substring rules match anywhere in the name: CHORUS_FLOWER matches _FLOWER, any name
        // containing CORAL counts (for example TUBE_CORAL_FAN), and CAMPFIRE covers SOUL_CAMPFIRE
        // too. SUNFLOWER has no underscore before FLOWER, so it relies on the explicit set.
        if (name.contains("CORAL")) return true;
        if (name.contains("CAMPFIRE")) return true;
        if (name.contains("CAULDRON")) return true;
        if (name.contains("ANVIL")) return true;

        // Everything else, for example STONE or DIAMOND_ORE, is treated as solid.
        return false;
    }

    private static Material unwaxed(String name) {
        // Strips the six-character WAXED_ prefix, which the only caller has already checked is
        // present.
        String stripped = name.substring("WAXED_".length());
        try {
            return Material.valueOf(stripped);
        } catch (IllegalArgumentException ignored) {
            // A stripped name that is not a Material constant yields null, and isTransparent then
            // reports it as transparent.
            return null;
        }
    }
}
