// Stand-in of a player on a Paper server, for running the plugin here: not a real player. It keeps
// what the player was sent (chat lines, components, packets, chunks and block changes) where it can be read.
package server;

import com.comphenix.protocol.events.PacketContainer;

import io.papermc.paper.math.Position;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StubPlayer extends StubMob implements Player {
    private final String name;
    private final boolean op;
    private volatile boolean online = true;
    private volatile Scoreboard scoreboard;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final Map<List<Integer>, Material> changes = new ConcurrentHashMap<>();
    final Set<Long> sentChunks = ConcurrentHashMap.newKeySet();
    public final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final List<BaseComponent[]> components = new CopyOnWriteArrayList<>();
    public final List<PacketContainer> received = new CopyOnWriteArrayList<>();

    StubPlayer(StubServer server, String name, Location location, boolean op) {
        super(server, EntityType.PLAYER, location, 1.8, 1.62);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.name = name;
        this.op = op;
        this.scoreboard = server.getMainScoreboard();
    }

    /** The block this player's client shows at the position, or null where it has no chunk. */
    public Material seen(int x, int y, int z) {
        if (!sentChunks.contains(Chunk.getChunkKey(x >> 4, z >> 4))) return null;
        return changes.getOrDefault(List.of(x, y, z), ((StubWorld) getWorld()).getType(x, y, z));
    }

    void forgetChange(int x, int y, int z) {
        changes.remove(List.of(x, y, z));
    }

    void forgetChanges(long chunkKey) {
        changes.keySet().removeIf(p -> Chunk.getChunkKey(p.get(0) >> 4, p.get(2) >> 4) == chunkKey);
    }

    /** Breaks a block as this player: BlockBreakEvent, then the block turns to air unless it was cancelled. */
    public void breakBlock(int x, int y, int z) {
        BlockBreakEvent event = new BlockBreakEvent(getWorld().getBlockAt(x, y, z));
        server.callEvent(event);
        if (!event.isCancelled()) ((StubWorld) getWorld()).setType(x, y, z, Material.AIR);
    }

    /** Places a block as this player: the client shows it at once, then BlockPlaceEvent is called. */
    public void placeBlock(int x, int y, int z, Material type) {
        ((StubWorld) getWorld()).setType(x, y, z, type);
        // A cancelled event leaves the new block in place, whereas a real server puts the old
        // block back.
        server.callEvent(new BlockPlaceEvent(getWorld().getBlockAt(x, y, z), this));
    }

    @Override
    public void remove() {
        online = false;
        super.remove();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : super.hasPermission(permission);
    }

    @Override
    public GameMode getGameMode() {
        // This stub always reports survival, whereas a real player reports the mode they are in.
        return GameMode.SURVIVAL;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        // Hidden entities are kept by UUID alone and the plugin is ignored, so one plugin's
        // showEntity undoes another's hideEntity; Paper keeps the entity hidden while any plugin
        // still hides it.
        hidden.add(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hidden.contains(entity.getUniqueId());
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        blockChanges.forEach((pos, data) -> changes.put(
            List.of((int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z())), data.getMaterial()));
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... message) {
                components.add(message);
            }
        };
    }
}
