// Stand-in of a Paper/Folia server, for running the plugin here: not a real server. It keeps worlds,
// players and mobs, ticks 20 times a second, runs the schedulers, calls events and loads the plugin from plugin.yml.
package server;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements PluginManager, BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler, ScoreboardManager {
    /** Chunks around a player that are loaded and sent to them. */
    public static final int VIEW_DISTANCE = 2;
    private static final Logger LOG = Logger.getLogger("Server");

    private final File pluginsFolder;
    private final List<StubWorld> worlds = new CopyOnWriteArrayList<>();
    final List<StubEntity> entities = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Scoreboard mainScoreboard = new StubScoreboard();
    private JavaPlugin plugin;
    private long currentTick;
    public final Console console = new Console();

    public StubServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
    }

    /** Creates a world and loads its spawn chunks, as a server does before it enables plugins. */
    public StubWorld createWorld(String name, World.Environment environment, int minHeight, int maxHeight) {
        StubWorld world = new StubWorld(this, name, environment, minHeight, maxHeight);
        worlds.add(world);
        updateChunks();
        return world;
    }

    public List<StubWorld> getWorlds() {
        return worlds;
    }

    public List<StubPlayer> getOnlinePlayers() {
        return entities.stream().filter(e -> e instanceof StubPlayer).map(e -> (StubPlayer) e).toList();
    }

    /** Loads the plugin named in plugin.yml: its data folder, commands and permissions, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        // Only the command names are registered from plugin.yml, not their aliases, so unlike on
        // Bukkit a command can be dispatched only by its main name, in any case.
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
            .keySet().forEach(c -> commands.put(c.toLowerCase(), new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
            .forEach((perm, section) -> permissionDefaults.put(perm, String.valueOf(section.get("default"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), commands);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin, drops its packet listeners as ProtocolLib does, and stops the scheduler. */
    public void stop() {
        if (plugin != null) {
            plugin.onDisable();
            ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
            plugin = null;
        }
        tasks.clear();
        async.shutdownNow();
    }

    boolean defaultPermission(String permission, boolean op) {
        // Bukkit also accepts spellings such as notop or !op. Here only the exact strings true,
        // false and not op are told apart. Any other value, or a permission missing from
        // plugin.yml, acts as op.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Runs a command line as the sender typed it, without the leading slash. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ─── Players and mobs ─────────────────────────────────────────────

    /** A player joins with the given permissions granted, as a permissions plugin grants them at login. */
    public StubPlayer join(String name, Location location, boolean op, String... permissions) {
        StubPlayer player = new StubPlayer(this, name, location, op);
        for (String permission : permissions) player.permissions.put(permission, true);
        entities.add(player);
        callEvent(new PlayerJoinEvent(player));
        updateChunks();
        return player;
    }

    public void quit(StubPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        player.remove();
        updateChunks();
    }

    public StubEntity spawn(org.bukkit.entity.EntityType type, Location location) {
        StubEntity entity = switch (type) {
            case ITEM -> new StubEntity(this, type, location, 0.25);
            default -> new StubMob(this, type, location, 1.95, 1.74);
        };
        entities.add(entity);
        return entity;
    }

    /** The board every player is shown until something gives them another. */
    @Override
    public Scoreboard getMainScoreboard() {
        return mainScoreboard;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StubScoreboard();
    }

    /**
     * Loads the chunks that players or spawn need and unloads the rest, then sends each player the
     * chunks in their view that they don't have yet, each as a MAP_CHUNK packet through ProtocolLib.
     */
    public void updateChunks() {
        for (StubWorld world : worlds) {
            Set<Long> needed = new HashSet<>(chunksAround(new Location(world, 0, 0, 0)));
            world.getPlayers().forEach(p -> needed.addAll(chunksAround(p.getLocation())));
            needed.forEach(world::load);
            world.loadedKeys().stream().filter(k -> !needed.contains(k)).forEach(world::unload);
        }
        for (StubPlayer player : getOnlinePlayers()) {
            Set<Long> view = chunksAround(player.location);
            player.sentChunks.retainAll(view);
            for (long key : view) {
                if (player.sentChunks.add(key)) {
                    player.forgetChanges(key);
                    PacketContainer packet = new PacketContainer(com.comphenix.protocol.PacketType.Play.Server.MAP_CHUNK);
                    // Unlike a real chunk packet, this one carries no blocks, only the low and the
                    // high 32 bits of the chunk key as its first two integers.
                    packet.getIntegers().write(0, (int) key).write(1, (int) (key >> 32));
                    ProtocolLibrary.getProtocolManager().sendServerPacket(player, packet);
                }
            }
        }
    }

    private static Set<Long> chunksAround(Location center) {
        int chunkX = center.getBlockX() >> 4;
        int chunkZ = center.getBlockZ() >> 4;
        Set<Long> keys = new HashSet<>();
        for (int x = -VIEW_DISTANCE; x <= VIEW_DISTANCE; x++) {
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                keys.add(org.bukkit.Chunk.getChunkKey(chunkX + x, chunkZ + z));
            }
        }
        return keys;
    }

    // ─── Events ───────────────────────────────────────────────────────

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, and the owner is ignored. Bukkit also picks up non-public
        // handlers declared on the listener class and drops them when their plugin is disabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Calls the handlers for the event from LOWEST to MONITOR, skipping ignoreCancelled ones once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        // Paper throws when a synchronous event is called off the main thread, whereas this stub
        // runs the handlers on whichever thread calls it.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    // ─── Scheduler ────────────────────────────────────────────────────

    private final class Task implements ScheduledTask {
        final Consumer<ScheduledTask> body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Consumer<ScheduledTask> body, long due, long period, boolean async) {
            this.body = body;
            this.due = due;
            this.period = period;
            this.async = async;
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            tasks.remove(this);
            return CancelledState.CANCELLED_BY_CALLER;
        }

        void run() {
            try {
                if (!cancelled) body.accept(this);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "A task generated an exception", e);
            }
        }
    }

    synchronized Task schedule(Consumer<ScheduledTask> body, long delayTicks, long periodTicks, boolean async) {
        Task task = new Task(body, currentTick + Math.max(1, delayTicks), periodTicks, async);
        tasks.add(task);
        return task;
    }

    /** Runs the given number of ticks on the calling thread, 50 ms each, as a real server does. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long end = System.nanoTime() + 50_000_000L;
            long now;
            synchronized (this) {
                now = ++currentTick;
            }
            for (Task task : tasks) {
                if (task.due > now) continue;
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
                if (task.async) async.execute(task::run);
                else task.run();
            }
            long left = end - System.nanoTime();
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public void execute(Plugin owner, Runnable run) {
        schedule(t -> run.run(), 1, 0, false);
    }

    @Override
    public ScheduledTask runDelayed(Plugin owner, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(task, delayTicks, 0, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin owner, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, periodTicks, false);
    }

    @Override
    public ScheduledTask run(Plugin owner, Location location, Consumer<ScheduledTask> task) {
        // The location is ignored: Folia runs the task on the region owning it, whereas here it
        // runs on the tick thread a tick later, like a global task.
        return schedule(task, 1, 0, false);
    }

    @Override
    public ScheduledTask runNow(Plugin owner, Consumer<ScheduledTask> task) {
        Task scheduled = new Task(task, currentTick, 0, true);
        async.execute(scheduled::run);
        return scheduled;
    }

    @Override
    public ScheduledTask runDelayed(Plugin owner, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        // Paper's async scheduler waits in real time, whereas here the delay is rounded up to
        // whole 50 ms ticks and passes only as tick is called, so 120 ms gives (120 + 49) / 50 = 3
        // ticks.
        return schedule(task, (unit.toMillis(delay) + 49) / 50, 0, true);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return schedule(t -> task.run(), 1, 0, false)::cancel;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        return runNow(owner, t -> task.run())::cancel;
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return schedule(t -> task.run(), delay, 0, false)::cancel;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin owner, Runnable task, long delay) {
        return schedule(t -> task.run(), delay, 0, true)::cancel;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return schedule(t -> task.run(), delay, period, false)::cancel;
    }

    /** The console: has every permission and keeps the lines it was sent. */
    public static final class Console implements CommandSender {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        /**
         * This is true even for a permission whose plugin.yml default is false, which a real
         * console, being op, would not have.
         */
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
