/*
 * Checks the plugin's lifecycle: start writes config.yml and enables both modules, stop disables
 * them, and reload applies edited settings while skipping names that are not materials.
 */
package com.github.lorbedor.stopesp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class StopESPTest extends PluginTest {

    @Test
    void startsFromPluginYmlAndStopsCleanly() throws Exception {
        start();
        assertTrue(new File(dir.toFile(), "plugins/StopESP/config.yml").isFile());
        assertTrue(plugin.getAntiXrayModule().isEnabled() && plugin.getAntiEspModule().isEnabled());
        assertEquals("StopESP Commands:", console("stopesp").get(0));
        server.stop();
        // Nulling server keeps the @AfterEach stop from stopping it a second time.
        server = null;
        assertFalse(plugin.getAntiXrayModule().isEnabled() || plugin.getAntiEspModule().isEnabled());
    }

    @Test
    void reloadAppliesChangedValuesAndSkipsUnknownMaterials() throws Exception {
        start();
        List<String> warnings = new CopyOnWriteArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        join("Steve");
        // Radius goes from 20 to 7.5, and NOT_A_BLOCK is inserted ahead of every line reading "  -
        // COAL_ORE".
        config("reveal-radius: 20.0", "reveal-radius: 7.5", "  - COAL_ORE", "  - NOT_A_BLOCK\n  - COAL_ORE");
        console("stopesp reload");
        await(() -> console("stopesp debug Steve").contains("  Reveal radius: 7.5 blocks"));
        assertTrue(warnings.contains("Invalid Material in config: NOT_A_BLOCK"));
        // COAL_ORE is still protected, so the bad entry is skipped rather than failing the load.
        assertTrue(plugin.getAntiXrayModule().getDsConfig().getProtectedBlocks().contains(Material.COAL_ORE));
    }
}
