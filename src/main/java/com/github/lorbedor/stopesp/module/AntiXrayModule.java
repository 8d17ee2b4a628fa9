/*
 * Creates the DeepShield config and the anti-xray manager, then hands the manager to both a Bukkit
 * event listener and a packet listener before starting its scan. AntiEspModule reads the config
 * created here, so this module has to be enabled first.
 */
package com.github.lorbedor.stopesp.module;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.listener.AntiXrayListener;
import com.github.lorbedor.stopesp.listener.AntiXrayPacketListener;
import com.github.lorbedor.stopesp.manager.AntiXrayManager;
import com.github.lorbedor.stopesp.manager.DeepShieldConfig;

import org.bukkit.Bukkit;

public class AntiXrayModule implements Module {

    private final StopESP plugin;
    private DeepShieldConfig dsConfig;
    private AntiXrayManager manager;
    private boolean enabled;

    public AntiXrayModule(StopESP plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "AntiXray";
    }

    @Override
    public void onEnable() {
        // A new config object is built on every enable, and getDsConfig returns null until the
        // first enable has run.
        dsConfig = new DeepShieldConfig(plugin);
        manager = new AntiXrayManager(plugin, dsConfig);

        Bukkit.getPluginManager().registerEvents(new AntiXrayListener(plugin, manager), plugin);
        new AntiXrayPacketListener(plugin, manager).register();
        manager.startScan();
        enabled = true;
    }

    @Override
    public void onDisable() {
        // The null check covers onDisable being called without a prior onEnable.
        if (manager != null) {
            manager.stopTask();
        }
        enabled = false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public AntiXrayManager getManager() {
        return manager;
    }

    public DeepShieldConfig getDsConfig() {
        return dsConfig;
    }
}
