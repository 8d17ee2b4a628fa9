/*
 * Reads config.yml from the plugin data folder, copying the bundled default first when the file is
 * absent, and caches every setting in fields. `reload` rereads the file and overwrites each cached
 * value. Sets are cleared and refilled in place, so callers holding a returned set see later
 * reloads. Unknown material or entity-type names are logged and skipped, not fatal.
 */
package com.github.lorbedor.stopesp.manager;

import com.github.lorbedor.stopesp.StopESP;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public class DeepShieldConfig {
    private final StopESP plugin;
    private File configFile;
    private FileConfiguration config;

    // Cached Values
    private double revealRadius;
    private boolean showThanksMessage;
    private boolean frustumCulling;
    private int visibilityBuffer;
    private long scanInterval;
    private int workerThreads;
    private String fakeBlockMode;

    // Advanced World Configs
    private final Map<String, Double> worldRadiusOverrides = new HashMap<>();
    private final EnumSet<Material> protectedBlocks = EnumSet.noneOf(Material.class);
    /**
     * Matched exactly against `World.getName()`.
     */
    private final Set<String> enabledWorlds = new HashSet<>();

    // Anti-ESP Configs
    private boolean antiEspEnabled;
    private double antiEspRevealRadius;
    private boolean antiEspObfuscatePlayers;
    private boolean antiEspObfuscateMobs;
    private boolean antiEspHideNameplates;
    private boolean antiEspHideInvisibleEntities;
    private final EnumSet<EntityType> antiEspExtraEntityHide = EnumSet.noneOf(EntityType.class);

    /**
     * The default file must be written before `reload`, or the first load would find nothing and
     * fall back to every default.
     */
    public DeepShieldConfig(StopESP plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        saveDefaultConfig();
        reload();
    }

    /**
     * `false` keeps an existing file; this runs only when the file is missing.
     */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            plugin.saveResource("config.yml", false);
        }
    }

    public void reload() {
        // Keys missing from the file take the defaults given in the calls below.
        config = YamlConfiguration.loadConfiguration(configFile);

        // Load Core & Performance Settings
        revealRadius = config.getDouble("reveal-radius", 20.0);
        showThanksMessage = config.getBoolean("show-thanks-message", true);
        frustumCulling = config.getBoolean("frustum-culling", true);
        visibilityBuffer = config.getInt("visibility-buffer", 3);
        // A configured 0 or negative interval becomes 1 tick.
        scanInterval = Math.max(1, config.getInt("scan-interval", 1)); // At least one tick
        workerThreads = config.getInt("worker-threads", -1);
        fakeBlockMode = config.getString("fake-block-mode", "AUTO");

        // Load Enabled Worlds
        enabledWorlds.clear();
        // An empty or missing list enables no world, so `isEnabledWorld` is false everywhere and
        // every player is skipped by the scan.
        enabledWorlds.addAll(config.getStringList("enabled-worlds"));

        // Load World Overrides
        worldRadiusOverrides.clear();
        if (config.isConfigurationSection("world-radius-overrides")) {
            for (String worldName : config.getConfigurationSection("world-radius-overrides").getKeys(false)) {
                // A non-numeric override falls back to the global radius, which is why
                // `revealRadius` is loaded before this loop.
                worldRadiusOverrides.put(worldName,
                        config.getDouble("world-radius-overrides." + worldName, revealRadius));
            }
        }

        // Load Protected Blocks
        loadMaterialSet(config.getStringList("protected-blocks"), protectedBlocks);

        // Anti-ESP
        antiEspEnabled = config.getBoolean("anti-esp.enabled", true);
        antiEspRevealRadius = config.getDouble("anti-esp.reveal-radius", 32.0);
        antiEspObfuscatePlayers = config.getBoolean("anti-esp.obfuscate-players", true);
        antiEspObfuscateMobs = config.getBoolean("anti-esp.obfuscate-mobs", true);
        antiEspHideNameplates = config.getBoolean("anti-esp.hide-nameplates", true);
        // Off by default, unlike the other anti-ESP hide options.
        antiEspHideInvisibleEntities = config.getBoolean("anti-esp.hide-invisible-entities", false);
        loadEntityTypeSet(config.getStringList("anti-esp.extra-entity-hide"), antiEspExtraEntityHide);

        plugin.getLogger().info("Config reloaded! Active in: " + String.join(", ", enabledWorlds));
    }

    public boolean isEnabledWorld(World world) {
        return enabledWorlds.contains(world.getName());
    }

    /**
     * Names are upper-cased first, so "stone" matches STONE. The set is cleared first so entries
     * removed from the file do not linger.
     */
    private void loadMaterialSet(List<String> source, EnumSet<Material> target) {
        target.clear();
        for (String name : source) {
            try {
                target.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid Material in config: " + name);
            }
        }
    }

    private void loadEntityTypeSet(List<String> source, EnumSet<EntityType> target) {
        target.clear();
        for (String name : source) {
            try {
                target.add(EntityType.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid EntityType in config: " + name);
            }
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Falls back to the global radius when the world is null or has no override.
     */
    public double getRevealRadius(World world) {
        if (world != null && worldRadiusOverrides.containsKey(world.getName())) {
            return worldRadiusOverrides.get(world.getName());
        }
        return revealRadius;
    }

    /**
     * Ignores per-world overrides.
     */
    public double getRevealRadius() {
        return revealRadius;
    }

    public boolean isShowThanksMessage() {
        return showThanksMessage;
    }

    public boolean isFrustumCulling() {
        return frustumCulling;
    }

    public int getVisibilityBuffer() {
        return visibilityBuffer;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public int getWorkerThreads() {
        return workerThreads;
    }

    public String getFakeBlockMode() {
        return fakeBlockMode;
    }

    /**
     * Returns the live set that `reload` refills, not a copy.
     */
    public EnumSet<Material> getProtectedBlocks() {
        return protectedBlocks;
    }

    // Anti-ESP Getters
    public boolean isAntiEspEnabled() {
        return antiEspEnabled;
    }

    public double getAntiEspRevealRadius() {
        return antiEspRevealRadius;
    }

    public boolean isAntiEspObfuscatePlayers() {
        return antiEspObfuscatePlayers;
    }

    public boolean isAntiEspObfuscateMobs() {
        return antiEspObfuscateMobs;
    }

    public boolean isAntiEspHideNameplates() {
        return antiEspHideNameplates;
    }

    public boolean isAntiEspHideInvisibleEntities() {
        return antiEspHideInvisibleEntities;
    }

    /**
     * Live set, refilled in place by `reload`.
     */
    public EnumSet<EntityType> getAntiEspExtraEntityHide() {
        return antiEspExtraEntityHide;
    }
}
