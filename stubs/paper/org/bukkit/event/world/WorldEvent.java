// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.event.world;

import org.bukkit.event.Event;

public abstract class WorldEvent extends Event {
}
