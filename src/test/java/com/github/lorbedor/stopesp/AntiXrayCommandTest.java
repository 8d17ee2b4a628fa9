/*
 * Drives the /stopesp command from the console and from players. It covers refusal without the
 * admin permission, usage text, debug output, turning hiding off and on, the thanks message ops
 * get on join, and dropping per-player data on quit. console strips colour codes, while player
 * messages keep them.
 */
package com.github.lorbedor.stopesp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import server.StubPlayer;

class AntiXrayCommandTest extends PluginTest {
    /**
     * Expected as the second line of debug output for a player not yet scanned.
     */
    static final String NEVER_SCANNED = "  No tracking data (player never scanned).";

    @Test
    void playersWithoutAdminPermissionAreRefused() throws Exception {
        start();
        StubPlayer player = join("Steve");
        server.dispatchCommand(player, "stopesp off");
        assertEquals(List.of("\u00a7cNo permission!"), player.messages);
        assertTrue(plugin.getAntiXrayModule().getManager().isEnabled());
    }

    @Test
    void usageForMissingOrUnknownWordsAndOfflinePlayers() throws Exception {
        start();
        // The bare command prints five usage lines, and an unknown word prints the same.
        assertEquals(5, console("stopesp").size());
        assertEquals(console("stopesp"), console("stopesp nonsense"));
        assertEquals(List.of("Usage: /stopesp debug <player>"), console("stopesp debug"));
        assertEquals(List.of("Player \"Nobody\" not found or offline."), console("stopesp debug Nobody"));
    }

    @Test
    void debugPrintsTrackingOrNeverScanned() throws Exception {
        start();
        join("Steve");
        // Checked right after joining, before any tick; once a scan has run, the output grows to
        // nine lines that include the bypass and world lines.
        assertEquals(NEVER_SCANNED, console("stopesp debug Steve").get(1));
        await(() -> console("stopesp debug Steve").size() == 9);
        List<String> lines = console("stopesp debug Steve");
        assertEquals("  Has bypass perm: false", lines.get(5));
        assertEquals("  World enabled: true", lines.get(6));
    }

    @Test
    void offRevealsEveryHiddenBlock() throws Exception {
        start();
        world.setType(8, 5, 8, Material.GOLD_ORE);
        StubPlayer player = join("Steve");
        // Waiting until the buried gold arrives as stone ensures off has a fake block to reveal.
        await(() -> player.seen(8, 5, 8) == Material.STONE);
        assertTrue(console("stopesp off").get(0).endsWith("and all blocks revealed!"));
        // No tick runs after off, so the real block is sent by the command itself.
        assertEquals(Material.GOLD_ORE, player.seen(8, 5, 8));
    }

    @Test
    void onAfterOffHidesAndRevealsAgain() throws Exception {
        start();
        world.setType(8, 5, 8, Material.GOLD_ORE);
        world.setType(3, 11, 0, Material.DIAMOND_ORE);
        console("stopesp off");
        console("stopesp on");
        StubPlayer player = join("Steve");
        // The buried gold is faked again, while the diamond, open to the pocket's east face and in
        // front of the player, arrives real.
        await(() -> player.seen(8, 5, 8) == Material.STONE && player.seen(3, 11, 0) == Material.DIAMOND_ORE);
    }

    @Test
    void opsGetTheThanksMessageUnlessItIsTurnedOff() throws Exception {
        start();
        StubPlayer op = server.join("Op", new Location(world, 0, 10, 0), true);
        // The op's second chat line carries the thanks text; the first component message holds the
        // clickable buttons.
        assertTrue(op.messages.get(1).contains("Thanks for your download!"));
        List<BaseComponent> parts = Arrays.asList(op.components.get(0));
        BaseComponent discord = parts.stream().filter(c -> c.toPlainText().contains("[JOIN DISCORD]")).findFirst().orElseThrow();
        assertEquals(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://support.example/discord"), discord.getClickEvent());
        assertTrue(parts.stream().anyMatch(c -> c.toPlainText().contains("[LEAVE REVIEW]")));
        // A non-op gets no messages on join.
        assertTrue(join("Steve").messages.isEmpty());

        config("show-thanks-message: true", "show-thanks-message: false");
        console("stopesp reload");
        // reload reread the edited file, so a later op gets neither messages nor components.
        StubPlayer laterOp = server.join("Op2", new Location(world, 0, 10, 0), true);
        assertTrue(laterOp.messages.isEmpty() && laterOp.components.isEmpty());
    }

    @Test
    void quittingDropsWhatWasKeptForThePlayer() throws Exception {
        start();
        StubPlayer player = join("Steve");
        await(() -> console("stopesp debug Steve").size() == 9);
        server.quit(player);
        server.tick(2);
        join("Steve");
        // After quitting and rejoining, the earlier scan's tracking is gone.
        assertEquals(NEVER_SCANNED, console("stopesp debug Steve").get(1));
    }
}
