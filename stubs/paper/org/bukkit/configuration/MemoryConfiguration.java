// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {
        super(Map.of());
    }
}
