// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.entity;

import org.bukkit.Location;

public interface LivingEntity extends Damageable {
    double getEyeHeight();

    Location getEyeLocation();
}
