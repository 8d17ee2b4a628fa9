// Stand-in of ProtocolLib 5.4.0, for running the plugin here: not the real ProtocolLib.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface ProtocolManager {
    void addPacketListener(PacketListener listener);

    void removePacketListeners(Plugin plugin);

    void sendServerPacket(Player receiver, PacketContainer packet);
}
