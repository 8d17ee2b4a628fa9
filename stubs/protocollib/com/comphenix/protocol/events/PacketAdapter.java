// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Handles sending only here; ProtocolLib's adapter also handles received packets.
 */
public abstract class PacketAdapter implements PacketListener {
    private final Plugin plugin;
    private final ListenerPriority priority;
    private final List<PacketType> types;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        this.priority = listenerPriority;
        this.types = List.of(types);
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public List<PacketType> getTypes() {
        return types;
    }
}
