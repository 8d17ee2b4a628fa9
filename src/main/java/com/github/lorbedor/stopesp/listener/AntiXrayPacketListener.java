/*
 * Registers four ProtocolLib send listeners on outgoing packets. Chunk-data packets trigger
 * hideAllInChunk for that chunk's coordinates. Named sound, world-event and particle packets are
 * cancelled whenever hasLoSAsync reports no line of sight from the player's eyes to the packet's
 * position. Every listener first requires the manager to be enabled and the player's world to be
 * enabled in config; only the chunk listener also honours the "stopesp.bypass" permission. Each
 * call to register() adds another full set of listeners, so it belongs in a single setup step.
 */
package com.github.lorbedor.stopesp.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.manager.AntiXrayManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class AntiXrayPacketListener {

    private final StopESP plugin;
    private final AntiXrayManager manager;

    public AntiXrayPacketListener(StopESP plugin, AntiXrayManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    public void register() {
        // MAP_CHUNK — hide all tracked blocks in a newly loaded chunk.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.HIGHEST, PacketType.Play.Server.MAP_CHUNK) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (!manager.isEnabled()) return;
                Player player = event.getPlayer();
                if (!manager.getDsConfig().isEnabledWorld(player.getWorld()) || player.hasPermission("stopesp.bypass")) return;

                PacketContainer packet = event.getPacket();
                // readSafely returns null instead of throwing when the packet has no integer at
                // that index, so an unexpected layout simply skips hiding.
                Integer chunkX = packet.getIntegers().readSafely(0);
                Integer chunkZ = packet.getIntegers().readSafely(1);

                if (chunkX != null && chunkZ != null) {
                    // These are chunk coordinates, not block coordinates, and hiding is done for
                    // this one receiving player.
                    manager.hideAllInChunk(player, chunkX, chunkZ);
                }
            }
        });

        // SOUND_EFFECT — block spatial audio cues behind obstructions.
        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.NAMED_SOUND_EFFECT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (!manager.isEnabled() || !manager.getDsConfig().isEnabledWorld(event.getPlayer().getWorld())) return;

                PacketContainer packet = event.getPacket();
                Integer rawX = packet.getIntegers().readSafely(0);
                Integer rawY = packet.getIntegers().readSafely(1);
                Integer rawZ = packet.getIntegers().readSafely(2);

                if (rawX == null || rawY == null || rawZ == null) return;

                // Named sound effect packets encode position as integer * 8.
                double x = rawX / 8.0;
                double y = rawY / 8.0;
                double z = rawZ / 8.0;

                Location soundLoc = new Location(event.getPlayer().getWorld(), x, y, z);
                if (!manager.hasLoSAsync(event.getPlayer(), event.getPlayer().getEyeLocation(), soundLoc, false)) {
                    // Cancelling drops the sound for this receiver only; each other player gets a
                    // separate send event and a separate check.
                    event.setCancelled(true);
                }
            }
        });

        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.WORLD_EVENT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (!manager.isEnabled() || !manager.getDsConfig().isEnabledWorld(event.getPlayer().getWorld())) return;

                PacketContainer packet = event.getPacket();
                Integer effectId = packet.getIntegers().readSafely(0);

                // A null id, and every id other than these two, lets the packet through untouched.
                if (effectId != null && (effectId == 1021 || effectId == 1022)) {
                    BlockPosition pos = packet.getBlockPositionModifier().readSafely(0);
                    if (pos == null) return;

                    // BlockPosition holds whole numbers, so the check aims at the block's corner;
                    // for example 10, 64, -3 becomes 10.0, 64.0, -3.0, not the block centre.
                    Location loc = new Location(event.getPlayer().getWorld(), pos.getX(), pos.getY(), pos.getZ());
                    if (!manager.hasLoSAsync(event.getPlayer(), event.getPlayer().getEyeLocation(), loc, false)) {
                        event.setCancelled(true);
                    }
                }
            }
        });

        ProtocolLibrary.getProtocolManager().addPacketListener(new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.WORLD_PARTICLES) {
            @Override
            public void onPacketSending(PacketEvent event) {
                if (!manager.isEnabled() || !manager.getDsConfig().isEnabledWorld(event.getPlayer().getWorld())) return;

                PacketContainer packet = event.getPacket();
                // Particle positions are read as doubles at indices 0 to 2; if any of them is
                // missing, the packet is sent unchanged.
                Double x = packet.getDoubles().readSafely(0);
                Double y = packet.getDoubles().readSafely(1);
                Double z = packet.getDoubles().readSafely(2);

                if (x != null && y != null && z != null) {
                    Location particleLoc = new Location(event.getPlayer().getWorld(), x, y, z);
                    // Particles closer than one block to the eyes skip the sight check. For
                    // example, one 0.6 blocks away gives a squared distance of 0.36 and is always
                    // sent.
                    if (event.getPlayer().getEyeLocation().distanceSquared(particleLoc) < 1.0) return;

                    if (!manager.hasLoSAsync(event.getPlayer(), event.getPlayer().getEyeLocation(), particleLoc, false)) {
                        event.setCancelled(true);
                    }
                }
            }
        });
    }
}
