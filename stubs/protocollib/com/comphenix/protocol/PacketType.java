// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol;

/**
 * Only four named types here; ProtocolLib defines many more, each with protocol ids.
 */
public class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Play {
        public static class Server {
            public static final PacketType MAP_CHUNK = new PacketType("MAP_CHUNK");
            public static final PacketType NAMED_SOUND_EFFECT = new PacketType("NAMED_SOUND_EFFECT");
            public static final PacketType WORLD_EVENT = new PacketType("WORLD_EVENT");
            public static final PacketType WORLD_PARTICLES = new PacketType("WORLD_PARTICLES");
        }
    }
}
