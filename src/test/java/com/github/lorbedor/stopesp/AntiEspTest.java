/*
 * Tests entity hiding with a viewer in the base pocket facing east and targets in a second pocket
 * behind a two-block wall. The wall's material is swapped between stone, glass and water to open
 * or close the line of sight. Config changes are text replacements made before the plugin starts.
 */
package com.github.lorbedor.stopesp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import server.StubEntity;
import server.StubPlayer;

/** A second pocket (z 5 to 7) lies behind a wall at z 3 and 4, south of the viewer's pocket. */
class AntiEspTest extends PluginTest {

    /**
     * The pocket is carved after start because start creates the world; the gap spans the base
     * pocket's x -6 to 2 and y 10 to 13.
     */
    void startWithSecondPocket(String... configEdits) throws Exception {
        start(configEdits);
        world.fill(-6, 10, 5, 2, 13, 7, Material.AIR);
    }

    /**
     * Covers the whole cross-section between the pockets, so glass or water leaves no stone in the
     * way.
     */
    void wall(Material type) {
        world.fill(-6, 10, 3, 2, 13, 4, type);
    }

    StubEntity spawnBehindWall(EntityType type) {
        return server.spawn(type, new Location(world, -2.5, 10, 6.5));
    }

    StubPlayer joinBehindWall(String name) {
        return server.join(name, new Location(world, -2.5, 10, 6.5), false, "stopesp.bypass");
    }

    /**
     * A state that appears and then flips back within three ticks fails the assertion.
     */
    void hold(StubPlayer viewer, Entity entity, boolean visible) {
        await(() -> viewer.canSee(entity) == visible);
        server.tick(3);
        assertEquals(visible, viewer.canSee(entity));
    }

    @Test
    void hidesEntitiesBehindWallsAndShowsThemInSightOrOutOfRange() throws Exception {
        startWithSecondPocket();
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer viewer = join("Steve");
        hold(viewer, zombie, false);
        wall(Material.GLASS);
        hold(viewer, zombie, true);
        wall(Material.STONE);
        hold(viewer, zombie, false);
        wall(Material.WATER);
        hold(viewer, zombie, true);
        wall(Material.STONE);
        hold(viewer, zombie, false);
        // z 40.5 is 40 blocks from the viewer, past the stone fill that ends at z 39; there the
        // zombie must be shown even though the stone wall stands.
        zombie.teleport(new Location(world, -2.5, 10, 40.5));
        hold(viewer, zombie, true);
    }

    @Test
    void hiddenPlayersNameplatesJoinTheHiddenTeam() throws Exception {
        startWithSecondPocket();
        StubPlayer viewer = join("Steve");
        StubPlayer hidden = joinBehindWall("Alex");
        hold(viewer, hidden, false);
        await(() -> viewer.getScoreboard().getTeam("stopesp_hidden") != null
            && viewer.getScoreboard().getTeam("stopesp_hidden").hasEntry("Alex"));
        Team team = viewer.getScoreboard().getTeam("stopesp_hidden");
        assertEquals(Team.OptionStatus.NEVER, team.getOption(Team.Option.NAME_TAG_VISIBILITY));
        // The hidden player's own scoreboard gets no such team; the team belongs to the viewer's
        // scoreboard.
        assertNull(hidden.getScoreboard().getTeam("stopesp_hidden"));
        wall(Material.GLASS);
        await(() -> !team.hasEntry("Alex"));
    }

    @Test
    void settingsChoosePlayersMobsExtraTypesAndInvisibles() throws Exception {
        // Pairs of old and new text: players stop being hidden, and items join the hidden types.
        startWithSecondPocket("obfuscate-players: true", "obfuscate-players: false", "extra-entity-hide: []", "extra-entity-hide: [ITEM]");
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubEntity item = spawnBehindWall(EntityType.ITEM);
        StubPlayer other = joinBehindWall("Alex");
        StubPlayer viewer = join("Steve");
        hold(viewer, zombie, false);
        hold(viewer, item, false);
        hold(viewer, other, true);
        // start reuses the same temp dir, so the next edits apply to the file the first run left:
        // [ITEM] stays, players are hidden again, mobs are not, and invisible entities are.
        server.stop();

        startWithSecondPocket("obfuscate-players: false", "obfuscate-players: true", "obfuscate-mobs: true", "obfuscate-mobs: false",
            "hide-invisible-entities: false", "hide-invisible-entities: true");
        zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer invisible = server.join("Alex", new Location(world, 0.5, 10, 0.5), false, "stopesp.bypass");
        // Alex stands five blocks ahead in the viewer's own pocket, so only invisibility can hide
        // him.
        invisible.invisible = true;
        viewer = join("Steve");
        hold(viewer, invisible, false);
        hold(viewer, zombie, true);
    }

    @Test
    void disabledAntiEspLeavesTheModuleOff() throws Exception {
        // The match includes the newline and two-space indent, so it depends on the default file's
        // exact layout.
        startWithSecondPocket("anti-esp:\n  enabled: true", "anti-esp:\n  enabled: false");
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer viewer = join("Steve");
        server.tick(10);
        assertFalse(plugin.getAntiEspModule().isEnabled());
        assertTrue(viewer.canSee(zombie));
    }

    @Test
    void bypassAndDisabledWorldsHaveNothingHidden() throws Exception {
        startWithSecondPocket();
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer bypass = join("Alex", "stopesp.bypass");
        var other = world("other", World.Environment.NORMAL);
        other.fill(-6, 10, 5, 2, 13, 7, Material.AIR);
        StubEntity otherZombie = server.spawn(EntityType.ZOMBIE, new Location(other, -2.5, 10, 6.5));
        StubPlayer elsewhere = server.join("Sam", new Location(other, -4.5, 10, 0.5), false);
        StubPlayer viewer = join("Steve");
        // The main viewer is held hidden first, showing the module runs before the bypass player
        // and the other world are checked.
        hold(viewer, zombie, false);
        assertTrue(bypass.canSee(zombie) && elsewhere.canSee(otherZombie));
    }

    @Test
    void quittingDropsTheViewersHiddenEntitiesAndTeam() throws Exception {
        startWithSecondPocket();
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer hidden = joinBehindWall("Alex");
        StubPlayer viewer = join("Steve");
        await(() -> !viewer.canSee(zombie) && viewer.getScoreboard().getTeam("stopesp_hidden") != null);
        server.quit(viewer);
        await(() -> viewer.getScoreboard().getTeam("stopesp_hidden") == null);
        StubPlayer back = join("Steve");
        // The rejoined player is a new object, and both targets must be hidden from it again.
        hold(back, zombie, false);
        hold(back, hidden, false);
    }

    @Test
    void disablingThePluginShowsEveryHiddenEntity() throws Exception {
        startWithSecondPocket();
        StubEntity zombie = spawnBehindWall(EntityType.ZOMBIE);
        StubPlayer viewer = join("Steve");
        hold(viewer, zombie, false);
        server.stop();
        // No tick runs after stop, so shutdown itself must show the hidden entities.
        assertTrue(viewer.canSee(zombie));
    }
}
