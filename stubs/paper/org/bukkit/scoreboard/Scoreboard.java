// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getTeam(String name);

    Team registerNewTeam(String name);
}
