/*
 * Tests block hiding: protected ores the player cannot see arrive as fake blocks, and ones in
 * sight arrive real. Ores are laid around the base pocket, the player joins at its west end facing
 * east, and each test checks what player.seen reports at a position.
 */
package com.github.lorbedor.stopesp;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.comphenix.protocol.PacketType;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

import server.StubPlayer;
import server.StubWorld;

class AntiXrayTest extends PluginTest {

    /** Ores around the pocket: one open to it with a vein behind, one behind glass, buried ones, one behind stone. */
    void ores(StubWorld in) {
        // The diamond sits against the pocket's east face at x 2 with iron behind it, and the coal
        // lies behind glass at the south face. The gold and the deepslate diamond are buried, and
        // the emerald has air behind it but stone between it and the pocket.
        in.setType(3, 11, 0, DIAMOND_ORE);
        in.setType(4, 11, 0, IRON_ORE);
        in.setType(-5, 11, 3, GLASS);
        in.setType(-5, 11, 4, COAL_ORE);
        in.setType(8, 5, 8, GOLD_ORE);
        in.setType(-8, -5, 8, DEEPSLATE_DIAMOND_ORE);
        in.setType(-2, 11, 4, EMERALD_ORE);
        in.setType(-2, 11, 5, AIR);
    }

    StubPlayer joinAndScan(String... permissions) {
        StubPlayer player = join("Steve", permissions);
        // Waits for the exposed diamond to arrive real and for a non-null value at the buried
        // gold.
        await(() -> player.seen(3, 11, 0) == DIAMOND_ORE && player.seen(8, 5, 8) != null);
        server.tick(5);
        return player;
    }

    @Test
    void hidesProtectedBlocksOfChunksLoadedBeforeTheStart() throws Exception {
        start();
        ores(world);
        StubPlayer player = join("Steve");
        // The world was created before loadPlugin; the gold at y 5 fakes as stone and the
        // deepslate ore at y -5 as deepslate.
        await(() -> player.seen(8, 5, 8) == STONE);
        assertEquals(DEEPSLATE, player.seen(-8, -5, 8));
    }

    @Test
    void revealsBlocksInSightWithTheirVeinAndThroughGlass() throws Exception {
        start();
        ores(world);
        StubPlayer player = joinAndScan();
        // Iron is not exposed but is revealed as part of the diamond's vein, and coal shows
        // through glass. The emerald stays stone, since only its back faces air.
        assertEquals(IRON_ORE, player.seen(4, 11, 0));
        assertEquals(COAL_ORE, player.seen(-5, 11, 4));
        assertEquals(STONE, player.seen(-2, 11, 4));
        assertEquals(STONE, player.seen(8, 5, 8));
    }

    @Test
    void hidesAgainWhenThePlayerWalksAway() throws Exception {
        start();
        ores(world);
        StubPlayer player = joinAndScan();
        // Moves one block per tick from x -5 to x -30, where the diamond at x 3 is over 33 blocks
        // away.
        for (int x = -5; x >= -30; x--) {
            player.teleport(new Location(world, x + 0.5, 10, 0.5, -90, 0));
            server.tick(1);
        }
        await(() -> player.seen(3, 11, 0) == STONE);
    }

    @Test
    void hidesAgainWhenThePlayerTurnsAway() throws Exception {
        start();
        ores(world);
        StubPlayer player = joinAndScan();
        // Yaw -90 faces east toward the diamond and 90 faces west, so the diamond ends up behind
        // the player.
        for (int yaw = -90; yaw <= 90; yaw += 10) {
            player.teleport(new Location(world, -4.5, 10, 0.5, yaw, 0));
            server.tick(1);
        }
        await(() -> player.seen(3, 11, 0) == STONE);
    }

    @Test
    void bypassAndDisabledWorldsGetNoFakesAndOverridesSetTheRadius() throws Exception {
        // With radius 5 in world, the diamond at (3, 11, 0) is about 7.6 blocks from the join
        // point (-4.5, 10, 0.5), so it stays stone.
        start("world-radius-overrides: {}", "world-radius-overrides: {world: 5.0}");
        ores(world);
        StubPlayer player = join("Steve");
        await(() -> player.seen(8, 5, 8) == STONE);
        server.tick(10);
        assertEquals(STONE, player.seen(3, 11, 0));

        StubPlayer bypass = join("Alex", "stopesp.bypass");
        StubWorld other = world("other", World.Environment.NORMAL);
        ores(other);
        StubPlayer elsewhere = server.join("Sam", new Location(other, -4.5, 10, 0.5, -90, 0), false);
        server.tick(20);
        assertEquals(GOLD_ORE, bypass.seen(8, 5, 8));
        assertEquals(GOLD_ORE, elsewhere.seen(8, 5, 8));
    }

    @Test
    void blockChangesRevealAndChunksAreIndexedAgainAfterUnload() throws Exception {
        start();
        ores(world);
        world.setType(-5, 11, -4, LAPIS_ORE);
        StubPlayer player = joinAndScan();
        assertEquals(STONE, player.seen(-5, 11, -4));
        // Breaking the stone at z -3 opens the lapis to the pocket, whose north face is z -2.
        player.breakBlock(-5, 11, -3);
        await(() -> player.seen(-5, 11, -4) == LAPIS_ORE);

        player.placeBlock(0, 10, 2, REDSTONE_ORE);
        server.tick(10);
        assertEquals(REDSTONE_ORE, player.seen(0, 10, 2));

        world.fill(100, 0, -5, 110, 10, 5, STONE);
        player.teleport(new Location(world, 120.5, 10, 0.5));
        server.tick(5);
        player.teleport(new Location(world, 0.5, 40, 0.5));
        // The gold is set while the player is away from x 120, so on return it must be faked; per
        // the test name, the chunk is indexed again after unloading.
        world.setType(105, 5, 0, GOLD_ORE);
        player.teleport(new Location(world, 120.5, 10, 0.5));
        await(() -> player.seen(105, 5, 0) == STONE);
    }

    @Test
    void soundsEventsAndParticlesOutOfSightAreNotDelivered() throws Exception {
        start();
        ores(world);
        StubPlayer player = joinAndScan();
        Location inSight = new Location(world, 0, 11, 0);
        Location behindStone = new Location(world, 20, 5, 20);
        world.playSound(inSight);
        world.playSound(behindStone);
        world.playEffect(inSight, 1021);
        world.playEffect(behindStone, 1022);
        world.playEffect(behindStone, 2001);
        world.spawnParticle(inSight);
        world.spawnParticle(behindStone);
        // Everything at inSight arrives, but from behindStone only effect 2001 does, so the list
        // holds one sound, two events and one particle; MAP_CHUNK packets are left out.
        assertEquals("[NAMED_SOUND_EFFECT, WORLD_EVENT, WORLD_EVENT, WORLD_PARTICLES]",
            player.received.stream().map(p -> p.getType()).filter(t -> t != PacketType.Play.Server.MAP_CHUNK).toList().toString());
    }

    @Test
    void fakeMaterialFollowsEnvironmentHeightAndFakeBlockMode() throws Exception {
        start();
        StubWorld nether = world("world_nether", World.Environment.NETHER);
        StubWorld end = world("world_the_end", World.Environment.THE_END);
        for (StubWorld in : new StubWorld[] {nether, end}) in.setType(8, 5, 8, GOLD_ORE);
        StubPlayer inNether = server.join("Nether", new Location(nether, -4.5, 10, 0.5), false);
        StubPlayer inEnd = server.join("End", new Location(end, -4.5, 10, 0.5), false);
        // Nether fakes use netherrack and End fakes use end stone.
        await(() -> inNether.seen(8, 5, 8) == NETHERRACK && inEnd.seen(8, 5, 8) == END_STONE);

        config("fake-block-mode: AUTO", "fake-block-mode: GLASS");
        console("stopesp reload");
        ores(world);
        StubPlayer player = join("Steve");
        // In GLASS mode, blocks at both heights fake as glass instead of stone or deepslate.
        await(() -> player.seen(8, 5, 8) == GLASS && player.seen(-8, -5, 8) == GLASS);
    }
}
