// The start: runs StopESP on the stand-in Paper server of stubs/ (not a real server). One world of stone
// with a few ores, one of them open to the air pocket where an op stands; prints what the op was sent.
import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import server.StubPlayer;
import server.StubServer;
import server.StubWorld;

public class Example {
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("target/example-server"));
        StubWorld world = server.createWorld("world", World.Environment.NORMAL, -64, 320);
        world.fill(-40, -64, -40, 39, 40, 39, Material.STONE);
        world.fill(-2, 20, -2, 2, 23, 2, Material.AIR);
        Object[][] ores = {
            {3, 21, 0, Material.DIAMOND_ORE}, {4, 21, 0, Material.IRON_ORE},
            {8, 10, 8, Material.GOLD_ORE}, {-6, -10, 4, Material.DEEPSLATE_DIAMOND_ORE}};
        for (Object[] ore : ores) world.setType((int) ore[0], (int) ore[1], (int) ore[2], (Material) ore[3]);

        server.loadPlugin();
        StubPlayer player = server.join("Steve", new Location(world, 0.5, 21, 0.5, -90, 0), true);
        server.tick(40);

        player.messages.forEach(line -> System.out.println("chat> " + line.replaceAll("\u00a7.", "")));
        for (Object[] ore : ores) {
            Material seen = player.seen((int) ore[0], (int) ore[1], (int) ore[2]);
            System.out.printf("%-22s at %3d %3d %3d arrived as %s%n", ore[3], ore[0], ore[1], ore[2],
                seen == ore[3] ? "the real block" : "a fake " + seen);
        }
        server.dispatchCommand(server.console, "stopesp debug Steve");
        server.console.messages.forEach(line -> System.out.println("console> " + line.replaceAll("\u00a7.", "")));
        server.stop();
    }
}
