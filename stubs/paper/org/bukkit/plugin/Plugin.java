// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
