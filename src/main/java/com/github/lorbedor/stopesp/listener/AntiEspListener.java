/*
 * Queues the manager's cleanupPlayer for the quitting player through Scheduler.runEntity, using
 * the plugin and manager passed to the constructor. Player quits are the only event it handles.
 */
package com.github.lorbedor.stopesp.listener;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.manager.AntiEspManager;
import com.github.lorbedor.stopesp.util.Scheduler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AntiEspListener implements Listener {

    private final StopESP plugin;
    private final AntiEspManager manager;

    public AntiEspListener(StopESP plugin, AntiEspManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * MONITOR makes this handler run after those of every other priority for the same quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Scheduler.runEntity(plugin, event.getPlayer(), () -> manager.cleanupPlayer(event.getPlayer()));
    }
}
