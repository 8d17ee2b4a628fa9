package com.github.lorbedor.stopesp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import server.StubPlayer;
import server.StubServer;
import server.StubWorld;

/** Runs StopESP as the stand-in server loads it: a world of stone with an air pocket from x -6 to 2, y 10 to 13, z -2 to 2. */
abstract class PluginTest {
    /**
     * A fresh folder per test; a restart within one test reuses it and its config.yml.
     */
    @TempDir
    Path dir;
    StubServer server;
    StubWorld world;
    StopESP plugin;

    /** Starts the server and the plugin; the pairs replace text in the default config.yml first. */
    void start(String... configEdits) throws Exception {
        server = new StubServer(dir.toFile());
        world = world("world", World.Environment.NORMAL);
        // Written before loadPlugin so the plugin starts with the edited settings.
        config(configEdits);
        plugin = (StopESP) server.loadPlugin();
    }

    StubWorld world(String name, World.Environment environment) {
        StubWorld created = server.createWorld(name, environment, -16, 32);
        // Stone from x and z -40 to 39 across the full height, then the air pocket.
        created.fill(-40, -16, -40, 39, 31, 39, Material.STONE);
        created.fill(-6, 10, -2, 2, 13, 2, Material.AIR);
        return created;
    }

    void config(String... edits) throws Exception {
        File file = new File(dir.toFile(), "plugins/StopESP/config.yml");
        String text = file.exists() ? Files.readString(file.toPath()) : defaultConfig();
        // An odd count throws; text not found is left as is, and every match is replaced.
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String defaultConfig() throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            return new String(in.readAllBytes());
        }
    }

    /** Joins at the pocket's west end, looking east (+x). */
    StubPlayer join(String name, String... permissions) {
        return server.join(name, new Location(world, -4.5, 10, 0.5, -90, 0), false, permissions);
    }

    /** Ticks until the condition holds, failing after 5 seconds. */
    void await(BooleanSupplier condition) {
        // Checked before each tick, so a condition already true costs no tick.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) server.tick(1);
        assertTrue(condition.getAsBoolean());
    }

    List<String> console(String commandLine) {
        server.console.messages.clear();
        server.dispatchCommand(server.console, commandLine);
        // Drops § and the code character after it.
        return server.console.messages.stream().map(line -> line.replaceAll("\u00a7.", "")).toList();
    }

    @AfterEach
    void stop() {
        // Null when the test stopped the server itself.
        if (server != null) server.stop();
    }
}
