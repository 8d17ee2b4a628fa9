/*
 * Hides nearby entities from each player when no sight line reaches them through non-transparent
 * blocks, and shows them again once one does. A repeating timer walks the online players in
 * enabled worlds who lack the bypass permission and queues a per-player check on that player's
 * entity scheduler. The check updates `hiddenEntities` and may then sync a scoreboard team that
 * hides the names of hidden players. `stopTask` and `cleanupPlayer` undo every hide and nameplate
 * change recorded in the shared concurrent maps.
 */
package com.github.lorbedor.stopesp.manager;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.util.Scheduler;
import com.github.lorbedor.stopesp.util.TransparentBlocks;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class AntiEspManager {
    private final StopESP plugin;
    private final DeepShieldConfig dsConfig;

    // Scan state
    private Scheduler.Task scanTask;
    /**
     * Checked at the start of each timer run, so a run that fires after `stopTask` does nothing.
     */
    private boolean enabled = true;

    // Tracking
    private final ConcurrentHashMap<UUID, Map<UUID, Entity>> hiddenEntities = new ConcurrentHashMap<>();
    /**
     * Board last used for each viewer's nameplate team, so `clearNameplateHiding` knows which
     * board to clean.
     */
    private final ConcurrentHashMap<UUID, Scoreboard> nameplateBoards = new ConcurrentHashMap<>();
    /**
     * Boards created here rather than set by someone else; only these are swapped back to the main
     * board on cleanup.
     */
    private final Set<Scoreboard> ownBoards = ConcurrentHashMap.newKeySet();

    public AntiEspManager(StopESP plugin, DeepShieldConfig dsConfig) {
        this.plugin = plugin;
        this.dsConfig = dsConfig;
    }

    /**
     * First run comes after 1 tick, then every `getScanInterval()` ticks, which the config clamps
     * to at least 1.
     */
    public void startScan() {
        this.enabled = true;
        long interval = dsConfig.getScanInterval();

        this.scanTask = Scheduler.runTimer(plugin, () -> {
            if (!enabled)
                return;

            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!dsConfig.isEnabledWorld(player.getWorld()) || player.hasPermission("stopesp.bypass")) {
                    continue;
                }

                // Runs on the player's entity scheduler
                Scheduler.runEntity(plugin, player, () -> {
                    // The player may have quit between queuing and running this task.
                    if (!player.isOnline())
                        return;

                    double radius = dsConfig.getAntiEspRevealRadius();

                    Collection<Entity> nearby = player.getNearbyEntities(radius, radius, radius);
                    Map<UUID, Entity> playerHidden = hiddenEntities.computeIfAbsent(player.getUniqueId(),
                            k -> new ConcurrentHashMap<>());
                    Set<UUID> nearbyUuids = new HashSet<>();

                    for (Entity entity : nearby) {
                        if (entity.equals(player))
                            continue;
                        if (!shouldObfuscate(entity))
                            continue;

                        UUID entityUuid = entity.getUniqueId();
                        // Only entities that qualify for hiding are recorded, so one that stops
                        // qualifying drops out of `nearbyUuids` and is shown again by the cleanup
                        // below.
                        nearbyUuids.add(entityUuid);

                        boolean canSee = canSeeEntity(player, entity);

                        // If entity is invisible (if property check enabled), treat as hidden
                        if (canSee && dsConfig.isAntiEspHideInvisibleEntities() && isConsideredInvisible(entity)) {
                            canSee = false;
                        }

                        if (canSee) {
                            // `remove` and `put` return a value only on a state change, so show
                            // and hide are each sent once per transition, not on every scan.
                            if (playerHidden.remove(entityUuid) != null) {
                                player.showEntity(plugin, entity);
                            }
                        } else {
                            if (playerHidden.put(entityUuid, entity) == null) {
                                player.hideEntity(plugin, entity);
                            }
                        }
                    }

                    // Cleanup entities that are no longer nearby
                    playerHidden.entrySet().removeIf(entry -> {
                        UUID uuid = entry.getKey();
                        if (!nearbyUuids.contains(uuid)) {
                            Entity hiddenEntity = entry.getValue();
                            if (hiddenEntity.isValid()) {
                                player.showEntity(plugin, hiddenEntity);
                            }
                            return true;
                        }
                        return false;
                    });

                    // Handle Nameplates (Player Only)
                    if (dsConfig.isAntiEspHideNameplates() && dsConfig.isAntiEspObfuscatePlayers()) {
                        applyNameplateHiding(player, playerHidden);
                    }
                });
            }
        }, 1L, interval);
    }

    /**
     * The extra-type list is checked first, so a listed non-living type is hidden although the
     * final branch would reject it.
     */
    private boolean shouldObfuscate(Entity entity) {
        if (dsConfig.getAntiEspExtraEntityHide().contains(entity.getType()))
            return true;
        if (entity instanceof Player)
            return dsConfig.isAntiEspObfuscatePlayers();
        if (entity instanceof LivingEntity)
            return dsConfig.isAntiEspObfuscateMobs();
        return false;
    }

    /**
     * Visible as soon as any test point has a clear ray. A living entity is tested at its eyes,
     * its feet plus 0.1, then mid-height; eye height 1.62 gives (1.62 + 0.1) / 2 = 0.86. Other
     * entities are tested at half their height, then at their base.
     */
    private boolean canSeeEntity(Player player, Entity entity) {
        Location eyeLocation = player.getEyeLocation();
        if (entity instanceof LivingEntity living) {
            Location entityEye = living.getEyeLocation();
            if (hasLineOfSightThroughTransparents(eyeLocation, entityEye))
                return true;
            // `add` changes the Location in place, so the offset is applied to a clone.
            Location entityFeet = entity.getLocation().clone().add(0, 0.1, 0);
            if (hasLineOfSightThroughTransparents(eyeLocation, entityFeet))
                return true;
            double halfHeight = (living.getEyeHeight() + 0.1) / 2.0;
            Location entityMid = entity.getLocation().clone().add(0, halfHeight, 0);
            if (hasLineOfSightThroughTransparents(eyeLocation, entityMid))
                return true;
        } else {
            Location entityLoc = entity.getLocation();
            double height = entity.getHeight();
            Location center = entityLoc.clone().add(0, height / 2.0, 0);
            if (hasLineOfSightThroughTransparents(eyeLocation, center))
                return true;
            if (hasLineOfSightThroughTransparents(eyeLocation, entityLoc))
                return true;
        }
        return false;
    }

    /**
     * Entities in another world are never visible, and points under 0.01 apart always are. After a
     * transparent block is hit, the trace restarts just past the hit point. When all 100
     * iterations are used up, the result is true.
     */
    private boolean hasLineOfSightThroughTransparents(Location start, Location end) {
        if (start.getWorld() != end.getWorld())
            return false;

        Vector direction = end.toVector().subtract(start.toVector());
        double totalDistance = direction.length();

        if (totalDistance < 0.01)
            return true;

        direction.normalize();

        Location current = start.clone();
        double distanceTraveled = 0;
        int maxIterations = 100;

        while (distanceTraveled < totalDistance && maxIterations-- > 0) {
            double remaining = totalDistance - distanceTraveled;

            // Use NEVER for fluid collision mode to allow ray tracing through water
            RayTraceResult result = start.getWorld().rayTraceBlocks(
                    current,
                    direction,
                    remaining,
                    FluidCollisionMode.NEVER,
                    false);

            if (result == null || result.getHitBlock() == null) {
                return true;
            }

            Block hitBlock = result.getHitBlock();
            Material hitMaterial = hitBlock.getType();

            if (!TransparentBlocks.isTransparent(hitMaterial)) {
                return false;
            }

            // Step just past the transparent block and continue tracing
            Vector hitPoint = result.getHitPosition();
            // Example: total 10, first hit 3 from the start gives 3.05 travelled; the next ray
            // starts at start + 3.05·dir with 6.95 remaining. Rebuilding `current` from `start`
            // keeps rounding from piling up.
            double hitDistance = hitPoint.distance(current.toVector());
            distanceTraveled += hitDistance + 0.05;
            current = start.clone().add(direction.clone().multiply(distanceTraveled));
        }
        return true;
    }

    /**
     * A player in spectator mode counts as invisible as well.
     */
    private boolean isConsideredInvisible(Entity entity) {
        if (entity instanceof Player p) {
            return p.isInvisible() || p.getGameMode() == GameMode.SPECTATOR;
        }
        if (entity instanceof LivingEntity l) {
            return l.isInvisible();
        }
        return false;
    }

    /**
     * Names are gathered from the map in the calling task, then the scoreboard is changed in a
     * separate `Scheduler.run` task. A viewer still on the shared main board gets a new board of
     * their own, recorded in `ownBoards`. The team's entries are then made to match exactly the
     * hidden players' names.
     */
    private void applyNameplateHiding(Player viewer, Map<UUID, Entity> hidden) {
        // Collect names of hidden players
        Set<String> hiddenNames = new HashSet<>();
        for (Entity e : hidden.values()) {
            if (e instanceof Player p && p.isValid()) {
                hiddenNames.add(p.getName());
            }
        }

        Scheduler.run(plugin, () -> {
            if (!viewer.isOnline())
                return;

            Scoreboard board = viewer.getScoreboard();
            // The main board is shared by every player: give the viewer a board of their own
            if (board == Bukkit.getScoreboardManager().getMainScoreboard()) {
                board = Bukkit.getScoreboardManager().getNewScoreboard();
                ownBoards.add(board);
                viewer.setScoreboard(board);
            }
            nameplateBoards.put(viewer.getUniqueId(), board);

            Team team = board.getTeam("stopesp_hidden");
            if (team == null) {
                team = board.registerNewTeam("stopesp_hidden");
                team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
            }

            // Remove entries that shouldn't be hidden
            for (String entry : new HashSet<>(team.getEntries())) {
                if (!hiddenNames.contains(entry)) {
                    team.removeEntry(entry);
                }
            }

            // Add entries that should be hidden
            for (String name : hiddenNames) {
                if (!team.hasEntry(name)) {
                    team.addEntry(name);
                }
            }
        });
    }

    /**
     * Unregisters the team on whichever board was used. The viewer is moved back to the main board
     * only when that board was created here, so a board set elsewhere keeps everything but the
     * team.
     */
    private void clearNameplateHiding(Player viewer) {
        Scoreboard board = nameplateBoards.remove(viewer.getUniqueId());
        if (board != null) {
            Scheduler.run(plugin, () -> {
                Team team = board.getTeam("stopesp_hidden");
                if (team != null) {
                    team.unregister();
                }
                if (ownBoards.remove(board) && viewer.isOnline()) {
                    viewer.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                }
            });
        }
    }

    /**
     * Shows every hidden entity to each viewer who is still online and clears their nameplates.
     * Entries of offline viewers are just dropped with the map.
     */
    public void stopTask() {
        this.enabled = false;
        if (scanTask != null)
            scanTask.cancel();

        // Reset all players
        for (Map.Entry<UUID, Map<UUID, Entity>> entry : hiddenEntities.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                for (Entity entity : entry.getValue().values()) {
                    if (entity.isValid())
                        player.showEntity(plugin, entity);
                }
                clearNameplateHiding(player);
            }
        }
        hiddenEntities.clear();
    }

    /**
     * Nameplate cleanup runs even if nothing is hidden; entities are shown only to a viewer who is
     * still online.
     */
    public void cleanupPlayer(Player player) {
        clearNameplateHiding(player);
        Map<UUID, Entity> playerHidden = hiddenEntities.remove(player.getUniqueId());
        if (playerHidden != null && player.isOnline()) {
            for (Entity entity : playerHidden.values()) {
                if (entity.isValid())
                    player.showEntity(plugin, entity);
            }
        }
    }
}
