/*
 * Bridges Bukkit events to AntiXrayManager. Chunk load and unload keep its chunk index and
 * per-chunk state in step, block place and break update tracked blocks, with a break also calling
 * revealInstant at the block's location. Player quit clears per-player state. Every handler runs
 * at MONITOR, after other plugins have had their say, and all but join and quit skip cancelled
 * events, so the manager only sees changes that actually happened. Joining operators may also get
 * a clickable thanks message.
 */
package com.github.lorbedor.stopesp.listener;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.manager.AntiXrayManager;
import com.github.lorbedor.stopesp.util.Scheduler;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class AntiXrayListener implements Listener {

    private final StopESP plugin;
    private final AntiXrayManager manager;

    public AntiXrayListener(StopESP plugin, AntiXrayManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Shown only to operators, and only while the config's thanks flag is on.
        if (player.isOp() && manager.getDsConfig().isShowThanksMessage()) {
            player.sendMessage("");
            player.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "StopESP " + ChatColor.DARK_GRAY + "» " + ChatColor.GRAY + "Thanks for your download!");
            player.sendMessage(ChatColor.GRAY + "If you find bugs, please report them on Discord.");

            // Interactive message
            TextComponent discordBtn = new TextComponent(ChatColor.AQUA + "" + ChatColor.BOLD + "[JOIN DISCORD] ");
            discordBtn.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://support.example/discord"));
            discordBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.YELLOW + "Click to join our support server")));

            TextComponent reviewBtn = new TextComponent(ChatColor.YELLOW + "" + ChatColor.BOLD + "[LEAVE REVIEW]");
            reviewBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ChatColor.YELLOW + "We appreciate your feedback!")));

            // The Spigot component API is used because the hover and click actions cannot travel
            // in a plain-string sendMessage; the empty root builder keeps both buttons on one
            // line.
            player.spigot().sendMessage(new ComponentBuilder("")
                .append(discordBtn)
                .append(reviewBtn)
                .create());
            player.sendMessage("");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Cleanup is queued through Scheduler.runEntity for the quitting player rather than run
        // inside the event handler; the lambda captures that same player.
        Scheduler.runEntity(plugin, event.getPlayer(), () -> manager.cleanupPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        manager.indexChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Both calls get the same chunk: removeChunk drops it from the index that indexChunk fills
        // on load, then cleanupChunk clears its remaining per-chunk state, so a later load starts
        // from a fresh index.
        manager.removeChunk(event.getChunk());
        manager.cleanupChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // The placing player is passed along with the block.
        manager.addBlock(event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        manager.removeBlock(event.getBlock());
        manager.revealInstant(event.getBlock().getLocation());
    }
}
