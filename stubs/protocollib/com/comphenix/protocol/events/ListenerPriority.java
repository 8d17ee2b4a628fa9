// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol.events;

/** In the order the stand-in calls adapters: HIGHEST before NORMAL. */
public enum ListenerPriority {
    HIGHEST, NORMAL
}
