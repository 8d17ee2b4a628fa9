// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
