// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.entity;

import io.papermc.paper.math.Position;

import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {
    String getName();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    Spigot spigot();

    class Spigot extends Entity.Spigot {
    }
}
