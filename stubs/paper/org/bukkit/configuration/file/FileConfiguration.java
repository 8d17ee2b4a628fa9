// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {
}
