// Stand-in of the Paper API, for running the plugin here: not the real API.
package org.bukkit.event;

public abstract class Event {
}
