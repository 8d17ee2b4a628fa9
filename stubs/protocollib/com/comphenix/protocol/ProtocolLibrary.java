// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import server.StubPlayer;

public class ProtocolLibrary {
    private static final ProtocolManager MANAGER = new ProtocolManager() {
        private final List<PacketAdapter> adapters = new CopyOnWriteArrayList<>();

        @Override
        public void addPacketListener(PacketListener listener) {
            adapters.add((PacketAdapter) listener);
        }

        @Override
        public void removePacketListeners(Plugin plugin) {
            adapters.removeIf(a -> a.getPlugin() == plugin);
        }

        /** Passes the packet through the adapters for its type, HIGHEST first; delivers it unless one cancels it. */
        @Override
        public void sendServerPacket(Player receiver, PacketContainer packet) {
            PacketEvent event = new PacketEvent(packet, receiver);
            // Adapters run here in enum order, HIGHEST before NORMAL, unlike ProtocolLib, which
            // calls NORMAL listeners before HIGHEST ones, so the last adapter to change the packet
            // differs.
            adapters.stream()
                .filter(a -> a.getTypes().contains(packet.getType()))
                .sorted(Comparator.comparing(PacketAdapter::getPriority))
                .forEach(a -> a.onPacketSending(event));
            if (!event.isCancelled()) ((StubPlayer) receiver).received.add(packet);
        }
    };

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }
}
