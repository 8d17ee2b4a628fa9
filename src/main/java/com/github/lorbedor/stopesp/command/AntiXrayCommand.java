/*
 * Handles the admin "/stopesp" command. After a permission check it dispatches on the first
 * argument: reload the anti-xray config, start or stop the manager's scan, or print one player's
 * debug lines, and otherwise list the usage. Every action goes through
 * plugin.getAntiXrayModule().getManager(). It relies on onEnable assigning the module before this
 * executor is registered.
 */
package com.github.lorbedor.stopesp.command;

import com.github.lorbedor.stopesp.StopESP;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AntiXrayCommand implements CommandExecutor {

    private final StopESP plugin;

    public AntiXrayCommand(StopESP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch, including the usage list, sits behind this check, so a sender without the
        // permission only ever sees the refusal.
        if (!sender.hasPermission("stopesp.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission!");
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lower-casing makes subcommands case-insensitive; for example "ReLoad" takes the reload
        // branch.
        switch (args[0].toLowerCase()) {
            case "reload":
                plugin.getAntiXrayModule().getManager().getDsConfig().reload();
                sender.sendMessage(ChatColor.GREEN + "StopESP configuration reloaded!");
                break;
            case "on":
                plugin.getAntiXrayModule().getManager().startScan();
                sender.sendMessage(ChatColor.GREEN + "StopESP has been " + ChatColor.BOLD + "ENABLED" + ChatColor.RESET + ChatColor.GREEN + "!");
                break;
            case "off":
                plugin.getAntiXrayModule().getManager().stopTask();
                sender.sendMessage(ChatColor.RED + "StopESP has been " + ChatColor.BOLD + "DISABLED" + ChatColor.RESET + ChatColor.RED + " and all blocks revealed!");
                break;
            case "debug":
                // args[1] is read only after this length check; "/stopesp debug" on its own would
                // otherwise throw ArrayIndexOutOfBoundsException.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /stopesp debug <player>");
                    return true;
                }
                // Bukkit.getPlayer only matches online players, so an offline name lands in the
                // not-found message below.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player \"" + args[1] + "\" not found or offline.");
                    return true;
                }
                sendDebug(sender, target);
                break;
            default:
                sendUsage(sender);
                break;
        }

        // Returning true on every path stops Bukkit from echoing the descriptor's usage text,
        // since usage is printed by sendUsage instead.
        return true;
    }

    private void sendDebug(CommandSender sender, Player target) {
        // Each returned string becomes one indented grey line between the header and footer; an
        // empty array prints only the frame.
        String[] lines = plugin.getAntiXrayModule().getManager().getDebugInfo(target);
        sender.sendMessage(ChatColor.AQUA + "--- StopESP Debug: " + ChatColor.WHITE + target.getName() + ChatColor.AQUA + " ---");
        for (String line : lines) {
            sender.sendMessage(ChatColor.GRAY + "  " + line);
        }
        sender.sendMessage(ChatColor.AQUA + "-------------------------------------------");
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "StopESP Commands:");
        sender.sendMessage(ChatColor.GRAY + "  /stopesp reload         " + ChatColor.WHITE + "- Reload config");
        sender.sendMessage(ChatColor.GRAY + "  /stopesp on             " + ChatColor.WHITE + "- Enable the plugin");
        sender.sendMessage(ChatColor.GRAY + "  /stopesp off            " + ChatColor.WHITE + "- Disable and reveal all");
        sender.sendMessage(ChatColor.GRAY + "  /stopesp debug <player> " + ChatColor.WHITE + "- Show debug info for a player");
    }
}
