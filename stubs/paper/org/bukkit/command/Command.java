// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
