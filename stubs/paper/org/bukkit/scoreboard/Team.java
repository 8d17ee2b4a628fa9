// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    Set<String> getEntries();

    boolean hasEntry(String entry);

    void addEntry(String entry);

    boolean removeEntry(String entry);

    void setOption(Option option, OptionStatus status);

    OptionStatus getOption(Option option);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY
    }

    enum OptionStatus {
        ALWAYS, NEVER
    }
}
