/*
 * Enables anti-ESP only when the shared DeepShield config turns it on, then registers its event
 * listener with Bukkit and starts the manager's scan. The config comes from AntiXrayModule, so
 * that module's onEnable must run before this one.
 */
package com.github.lorbedor.stopesp.module;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.listener.AntiEspListener;
import com.github.lorbedor.stopesp.manager.AntiEspManager;
import com.github.lorbedor.stopesp.manager.DeepShieldConfig;

import org.bukkit.Bukkit;

public class AntiEspModule implements Module {

    private final StopESP plugin;
    private AntiEspManager manager;
    private boolean enabled;

    public AntiEspModule(StopESP plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "AntiESP";
    }

    @Override
    public void onEnable() {
        DeepShieldConfig dsConfig = plugin.getAntiXrayModule().getDsConfig();
        // When the config turns anti-ESP off, this returns early, so enabled stays false and
        // getManager returns null.
        if (!dsConfig.isAntiEspEnabled()) return;

        manager = new AntiEspManager(plugin, dsConfig);
        Bukkit.getPluginManager().registerEvents(new AntiEspListener(plugin, manager), plugin);
        manager.startScan();
        enabled = true;
    }

    @Override
    public void onDisable() {
        // The manager is null if onEnable returned early or never ran, so disabling is then just
        // clearing the flag.
        if (manager != null) {
            manager.stopTask();
        }
        enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public AntiEspManager getManager() {
        return manager;
    }
}
