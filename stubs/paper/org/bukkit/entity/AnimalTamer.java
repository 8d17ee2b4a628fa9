// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
