// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import server.StubServer;

public final class Bukkit {
    private static StubServer server;

    private Bukkit() {
    }

    public static void setServer(StubServer server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * Matches only a full name, ignoring case; Paper's Bukkit.getPlayer(String) also returns an
     * online player whose name starts with the text.
     */
    public static Player getPlayer(String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return server.getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return List.copyOf(server.getWorlds());
    }

    public static PluginManager getPluginManager() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server;
    }

    public static RegionScheduler getRegionScheduler() {
        return server;
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server;
    }

    public static ScoreboardManager getScoreboardManager() {
        return server;
    }
}
