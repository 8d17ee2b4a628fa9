// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    GameMode getGameMode();

    String getName();
}
