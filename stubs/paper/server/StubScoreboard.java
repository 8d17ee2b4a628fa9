// Stand-in of a scoreboard on a Paper server, for running the plugin here: teams and their entries.
package server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class StubScoreboard implements Scoreboard {
    private final Map<String, Team> teams = new ConcurrentHashMap<>();

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        Set<String> entries = ConcurrentHashMap.newKeySet();
        Map<Team.Option, Team.OptionStatus> options = new ConcurrentHashMap<>();
        Team team = new Team() {
            @Override
            public Set<String> getEntries() {
                return Set.copyOf(entries);
            }

            @Override
            public boolean hasEntry(String entry) {
                return entries.contains(entry);
            }

            @Override
            public void addEntry(String entry) {
                // In Bukkit an entry is on at most one team per scoreboard, but here it is not
                // taken out of its other team first.
                entries.add(entry);
            }

            @Override
            public boolean removeEntry(String entry) {
                return entries.remove(entry);
            }

            @Override
            public void setOption(Option option, OptionStatus status) {
                options.put(option, status);
            }

            @Override
            public OptionStatus getOption(Option option) {
                return options.getOrDefault(option, OptionStatus.ALWAYS);
            }

            @Override
            public void unregister() {
                // The team still works after this, whereas in Bukkit an unregistered team throws
                // IllegalStateException when used.
                teams.remove(name);
            }
        };
        if (teams.putIfAbsent(name, team) != null) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return team;
    }
}
