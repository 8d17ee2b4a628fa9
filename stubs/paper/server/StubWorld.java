// Stand-in of a Paper server's world, for running the plugin here: blocks kept per chunk, loaded and
// unloaded by the stand-in server, with ray tracing and the packets a world sends to its players.
package server;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StubWorld implements World {
    private final StubServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Long, Material[]> blocks = new ConcurrentHashMap<>();
    private final Map<Long, StubChunk> loaded = new ConcurrentHashMap<>();

    StubWorld(StubServer server, String name, Environment environment, int minHeight, int maxHeight) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    private Material[] column(int chunkX, int chunkZ) {
        return blocks.computeIfAbsent(Chunk.getChunkKey(chunkX, chunkZ), k -> {
            Material[] column = new Material[(maxHeight - minHeight) << 8];
            Arrays.fill(column, Material.AIR);
            return column;
        });
    }

    private int index(int x, int y, int z) {
        return ((y - minHeight) << 8) | ((x & 15) << 4) | (z & 15);
    }

    public Material getType(int x, int y, int z) {
        // In this stub a height outside the world gives AIR, where Paper gives VOID_AIR.
        return y < minHeight || y >= maxHeight ? Material.AIR : column(x >> 4, z >> 4)[index(x, y, z)];
    }

    /** Sets a block; players who have its chunk are sent the new block. */
    public void setType(int x, int y, int z, Material type) {
        column(x >> 4, z >> 4)[index(x, y, z)] = type;
        getPlayers().forEach(p -> ((StubPlayer) p).forgetChange(x, y, z));
    }

    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, Material type) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) setType(x, y, z, type);
            }
        }
    }

    void load(long key) {
        if (loaded.containsKey(key)) return;
        StubChunk chunk = new StubChunk((int) key, (int) (key >> 32));
        loaded.put(key, chunk);
        server.callEvent(new ChunkLoadEvent(chunk));
    }

    void unload(long key) {
        server.callEvent(new ChunkUnloadEvent(loaded.get(key)));
        loaded.remove(key);
    }

    Set<Long> loadedKeys() {
        return Set.copyOf(loaded.keySet());
    }

    /** Sends a named sound effect at the location to the world's players, position in eighths of a block. */
    public void playSound(Location loc) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.NAMED_SOUND_EFFECT);
        packet.getIntegers().write(0, (int) (loc.getX() * 8)).write(1, (int) (loc.getY() * 8)).write(2, (int) (loc.getZ() * 8));
        broadcast(packet);
    }

    public void playEffect(Location loc, int effectId) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.WORLD_EVENT);
        packet.getIntegers().write(0, effectId);
        packet.getBlockPositionModifier().write(0, new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
        broadcast(packet);
    }

    public void spawnParticle(Location loc) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.WORLD_PARTICLES);
        packet.getDoubles().write(0, loc.getX()).write(1, loc.getY()).write(2, loc.getZ());
        broadcast(packet);
    }

    /**
     * Every player in this world gets the packet however far away they are, unlike Paper, which
     * sends sounds, effects and particles only to players within a range of the position.
     */
    private void broadcast(PacketContainer packet) {
        getPlayers().forEach(p -> ProtocolLibrary.getProtocolManager().sendServerPacket(p, packet));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StubBlock(x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        load(Chunk.getChunkKey(x, z));
        return loaded.get(Chunk.getChunkKey(x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.containsKey(Chunk.getChunkKey(x, z));
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    /** Steps along the ray in small steps and returns the first block that isn't air (nor a fluid, under NEVER). */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        // This stub moves in fixed 0.02-block steps, ignores ignorePassableBlocks and counts any
        // non-air block as a full cube, and under NEVER it passes through water only. Bukkit tests
        // each block's own shape and passes through every fluid under NEVER.
        double step = 0.02;
        Vector delta = direction.clone().normalize().multiply(step);
        Location point = start.clone();
        for (double travelled = 0; travelled <= maxDistance; travelled += step, point.add(delta)) {
            Material type = getType(point.getBlockX(), point.getBlockY(), point.getBlockZ());
            if (type.isAir() || (type == Material.WATER && fluidCollisionMode == FluidCollisionMode.NEVER)) continue;
            // The hit point is the first step inside the block, up to one step past its surface,
            // and no face is given. Bukkit reports the point on the surface and the face that was
            // hit.
            return new RayTraceResult(point.toVector(), getBlockAt(point.getBlockX(), point.getBlockY(), point.getBlockZ()));
        }
        return null;
    }

    private final class StubChunk implements Chunk {
        private final int x;
        private final int z;

        StubChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StubWorld.this;
        }

        @Override
        public ChunkSnapshot getChunkSnapshot() {
            Material[] copy = column(x, z).clone();
            return new ChunkSnapshot() {
                @Override
                public Material getBlockType(int bx, int y, int bz) {
                    return copy[index(bx, y, bz)];
                }

                @Override
                public BlockData getBlockData(int bx, int y, int bz) {
                    return getBlockType(bx, y, bz).createBlockData();
                }
            };
        }
    }

    private final class StubBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        StubBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StubWorld.this;
        }

        @Override
        public Chunk getChunk() {
            return getChunkAt(x >> 4, z >> 4);
        }

        @Override
        public Location getLocation() {
            return new Location(StubWorld.this, x, y, z);
        }

        @Override
        public Material getType() {
            return StubWorld.this.getType(x, y, z);
        }

        @Override
        public BlockData getBlockData() {
            return getType().createBlockData();
        }

        @Override
        public void setType(Material type) {
            StubWorld.this.setType(x, y, z, type);
        }
    }
}
