/*
 * Plugin entry point that writes the default config, logs which scheduler flavour Scheduler
 * reports, then builds and starts the anti-xray module and the anti-ESP module in that order. It
 * binds the "stopesp" command last, to an executor that reaches back through getAntiXrayModule().
 * Shutdown stops both modules, and the getters are how the command and other classes reach module
 * state.
 */
package com.github.lorbedor.stopesp;

import com.github.lorbedor.stopesp.command.AntiXrayCommand;
import com.github.lorbedor.stopesp.module.AntiEspModule;
import com.github.lorbedor.stopesp.module.AntiXrayModule;
import com.github.lorbedor.stopesp.util.Scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public final class StopESP extends JavaPlugin {

    private AntiXrayModule antiXrayModule;
    private AntiEspModule antiEspModule;

    @Override
    public void onEnable() {
        // Runs first, so a config file exists on disk before either module is constructed.
        saveDefaultConfig();

        if (Scheduler.isFolia()) {
            getLogger().info("Folia detected! Enabling regional multithreading support.");
        } else {
            getLogger().info("Bukkit/Paper detected! Using standard scheduler.");
        }

        // Initialize Modules
        this.antiXrayModule = new AntiXrayModule(this);
        this.antiXrayModule.onEnable();

        this.antiEspModule = new AntiEspModule(this);
        this.antiEspModule.onEnable();

        // Bukkit returns null here when the command is not declared in the plugin descriptor; the
        // plugin then still enables, just without a command.
        if (getCommand("stopesp") != null) {
            getCommand("stopesp").setExecutor(new AntiXrayCommand(this));
        }

        getLogger().info("StopESP has been enabled!");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows a failed or partial enable, where a field
        // was never assigned.
        if (antiXrayModule != null) antiXrayModule.onDisable();
        if (antiEspModule != null) antiEspModule.onDisable();
        getLogger().info("StopESP has been disabled!");
    }

    public AntiXrayModule getAntiXrayModule() {
        return antiXrayModule;
    }

    public AntiEspModule getAntiEspModule() {
        return antiEspModule;
    }
}
