// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), BOLD('l'), DARK_GRAY('8'), GRAY('7'), GREEN('a'), RED('c'), RESET('r'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
