// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator, AnimalTamer {
    boolean isOnline();

    UUID getUniqueId();

    Location getLocation();
}
