/*
 * Hides blocks whose material is in the configured protected set by sending each player fake
 * stone-like blocks, and sends the real block data only for protected blocks that player can see.
 * Chunks are indexed on a worker pool into per-world bitsets of occluding and protected blocks. A
 * repeating timer snapshots each eligible player's eye position and submits a per-player update
 * that ray-casts against those bitsets rather than the live world, then sends only the blocks
 * whose state changed. Block changes patch the index and force updates for nearby players, and
 * stopTask reveals everything. The two maps are shared between the scheduler threads and the pool.
 */
package com.github.lorbedor.stopesp.manager;

import com.github.lorbedor.stopesp.StopESP;
import com.github.lorbedor.stopesp.util.Scheduler;
import com.github.lorbedor.stopesp.util.TransparentBlocks;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class AntiXrayManager {

  private final StopESP plugin;
  private final DeepShieldConfig dsConfig;
  /**
   * Cleared by stopTask so that a timer run still in flight returns at once; startScan sets it
   * again.
   */
  private boolean enabled = true;

  /**
   * World UID, then chunk key, then indexed chunk data. It is filled by indexChunk and addBlock
   * and read by worker threads. A world has no entry until one of its chunks is indexed, and
   * callers treat a missing entry as nothing to hide or reveal.
   */
  private final Map<UUID, Map<Long, ChunkData>> chunkMap = new ConcurrentHashMap<>();
  /**
   * Per-player tracking state, created lazily by computeIfAbsent from several paths and dropped by
   * cleanupPlayer.
   */
  private final Map<UUID, PlayerData> playerData = new ConcurrentHashMap<>();

  /**
   * Kept so that startScan can build a fresh pool of the same size after stopTask has shut the old
   * one down.
   */
  private final int workerThreads;
  private ExecutorService workerPool;
  private Scheduler.Task obfuscationTask;

  public AntiXrayManager(StopESP plugin, DeepShieldConfig dsConfig) {
    this.plugin = plugin;
    this.dsConfig = dsConfig;

    int threads = dsConfig.getWorkerThreads();
    // A non-positive setting means twice the processor count; for example, 8 processors give 16
    // threads.
    if (threads <= 0) {
      threads = Runtime.getRuntime().availableProcessors() * 2;
    }
    this.workerThreads = threads;
    this.workerPool = Executors.newFixedThreadPool(threads);
  }

  /**
   * Cancels any earlier timer first, so repeated calls do not stack timers. It then indexes chunks
   * and starts the update timer.
   */
  public void startScan() {
    enabled = true;
    if (workerPool.isShutdown()) workerPool = Executors.newFixedThreadPool(workerThreads);
    if (obfuscationTask != null) {
      obfuscationTask.cancel();
    }

    // Without Folia, every loaded chunk of every world is indexed from this thread. On Folia,
    // chunk access must run on the owning region, so only a 17 by 17 chunk square around each
    // online player is indexed, each chunk on its own region task.
    if (!Scheduler.isFolia()) {
      for (World world : Bukkit.getWorlds()) {
        for (Chunk chunk : world.getLoadedChunks()) {
          indexChunk(chunk);
        }
      }
    } else {
      for (Player player : Bukkit.getOnlinePlayers()) {
        Location loc = player.getLocation();
        // An arithmetic shift floors toward negative infinity, so block x = -1 maps to chunk -1,
        // not chunk 0.
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        for (int x = -8; x <= 8; x++) {
          for (int z = -8; z <= 8; z++) {
            int tx = cx + x;
            int tz = cz + z;
            World world = player.getWorld();
            Scheduler.runRegion(plugin, new Location(world, tx << 4, 0, tz << 4), () -> {
              if (world.isChunkLoaded(tx, tz)) {
                indexChunk(world.getChunkAt(tx, tz));
              }
            });
          }
        }
      }
    }

    // The timer first runs after a delay of 1 and then repeats at the configured scan interval, in
    // the units Scheduler.runTimer uses.
    long interval = dsConfig.getScanInterval();
    obfuscationTask =
        Scheduler.runTimer(
            plugin,
            () -> {
              if (!enabled) {
                return;
              }

              // Location and permission are read here on the scheduling thread and frozen into
              // snapshots. The worker then works from the snapshot, not from the live eye
              // position.
              Map<UUID, PlayerUpdateSnapshot> snapshots = new HashMap<>();

              for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                if (!dsConfig.isEnabledWorld(onlinePlayer.getWorld())) {
                  continue;
                }
                if (onlinePlayer.hasPermission("stopesp.bypass")) {
                  continue;
                }

                Location eye = onlinePlayer.getEyeLocation();
                snapshots.put(
                    onlinePlayer.getUniqueId(),
                    new PlayerUpdateSnapshot(
                        onlinePlayer, eye, eye.getBlockX() >> 4, eye.getBlockZ() >> 4, false));
              }

              for (PlayerUpdateSnapshot snap : snapshots.values()) {
                PlayerData data =
                    playerData.computeIfAbsent(snap.player.getUniqueId(), k -> new PlayerData());
                // A player's update is submitted only if this wins the processing flag, so a slow
                // update makes the timer skip that player instead of queueing a second one. The
                // finally block releases the flag even when the update throws.
                if (data.processing.compareAndSet(false, true)) {
                  workerPool.submit(
                      () -> {
                        try {
                          updateForPlayerAsync(snap);
                        } finally {
                          data.processing.set(false);
                        }
                      });
                }
              }
            },
            1L,
            interval);
  }

  /**
   * The pool is drained for up to 2 seconds and then told to stop, and only after that is
   * everything revealed. This keeps queued updates from re-hiding blocks after the reveal has been
   * sent.
   */
  public void stopTask() {
    enabled = false;
    if (obfuscationTask != null) {
      obfuscationTask.cancel();
    }
    workerPool.shutdown();
    try {
      if (!workerPool.awaitTermination(2, TimeUnit.SECONDS)) {
        workerPool.shutdownNow();
      }
    } catch (InterruptedException e) {
      workerPool.shutdownNow();
    }

    for (Player player : Bukkit.getOnlinePlayers()) {
      revealAll(player);
    }
  }

  /**
   * Throttles, collects the protected blocks in nearby chunks, ray-tests those in range, grows
   * visibility through touching protected blocks, and then sends the reveal and hide difference in
   * one multi-block change.
   */
  public void updateForPlayerAsync(PlayerUpdateSnapshot snap) {
    Player player = snap.player;
    if (player.hasPermission("stopesp.bypass")) return;
    Location pLoc = snap.eyeLoc;

    PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());

    long now = System.currentTimeMillis();
    // getAndSet consumes a queued force request, so it bypasses the throttle for exactly one
    // update.
    boolean force = snap.force || data.forceUpdate.getAndSet(false);

    // An unforced update is dropped if it comes within 50 ms of the last one. It is also dropped
    // if the eye moved under 0.05 blocks (0.0025 is 0.05 squared) and yaw and pitch each changed
    // by less than 1 degree. After a world change, only the time test applies.
    if (!force) {
      if (now - data.lastUpdateTime < 50L) return; // Approx 1 tick
      if (data.lastUpdateLoc != null && data.lastUpdateLoc.getWorld() == pLoc.getWorld()) {
        double distSq = data.lastUpdateLoc.distanceSquared(pLoc);
        double yawDiff = Math.abs(data.lastUpdateLoc.getYaw() - pLoc.getYaw());
        double pitchDiff = Math.abs(data.lastUpdateLoc.getPitch() - pLoc.getPitch());
        if (distSq < 0.0025 && yawDiff < 1.0 && pitchDiff < 1.0) return;
      }
    }

    // The throttle state is recorded before the index lookup, so an update that finds no index
    // still counts as the latest update.
    data.lastUpdateLoc = pLoc.clone();
    data.lastUpdateTime = now;

    Map<Long, ChunkData> worldIndex = chunkMap.get(player.getWorld().getUID());
    if (worldIndex == null) return;

    double worldRevealRadius = dsConfig.getRevealRadius(player.getWorld());
    // The chunk radius covers the reveal radius plus one chunk for a player near a chunk edge. For
    // example, 40 blocks gives ceil(2.5) + 1 = 4, which scans a 9 by 9 chunk square.
    int radius = (int) Math.ceil(worldRevealRadius / 16.0) + 1;
    int minHeight = player.getWorld().getMinHeight();
    int maxHeight = player.getWorld().getMaxHeight();
    double revealRadSq = worldRevealRadius * worldRevealRadius;
    Map<Location, BlockData> totalChanges = new HashMap<>();
    // A velocity longer than 0.1 adds a second ray origin three velocity steps ahead. This lets
    // blocks the player is about to face be revealed before the eye gets there.
    boolean hasVelocity = player.getVelocity().lengthSquared() > 0.01;
    Location futureLoc =
        hasVelocity ? pLoc.clone().add(player.getVelocity().multiply(3)) : null;

    Vector playerDir = pLoc.getDirection();
    // Holds every protected block in the scanned chunks, including those beyond the reveal radius,
    // so the flood fill and the hide pass see them all. allProtectedChunk maps the same keys to
    // the chunk that owns each block.
    Map<Long, Location> allProtected = new HashMap<>();
    Map<Long, ChunkData> allProtectedChunk = new HashMap<>();
    Set<Long> directlyVisible = new HashSet<>();

    for (int x = -radius; x <= radius; x++) {
      for (int z = -radius; z <= radius; z++) {
        int chunkX = snap.chunkX + x;
        int chunkZ = snap.chunkZ + z;
        long chunkKey = Chunk.getChunkKey(chunkX, chunkZ);
        ChunkData chunkData = worldIndex.get(chunkKey);
        if (chunkData == null || chunkData.protectedBlocks.isEmpty()) continue;
        BitSet protectedBits = chunkData.protectedBlocks;
        for (int i = protectedBits.nextSetBit(0); i >= 0; i = protectedBits.nextSetBit(i + 1)) {
          // The bit index packs relY << 8, x << 4 and z. For example, index 0x1234 gives relY 18,
          // x 3 and z 4.
          int relY = i >> 8;
          int blockY = relY + minHeight;
          int relX = (i >> 4) & 0xF;
          int relZ = i & 0xF;
          int blockX = (chunkX << 4) + relX;
          int blockZ = (chunkZ << 4) + relZ;
          // Packs the block position into one long key: x in the low 26 bits, z in the next 26,
          // and y in the top 12, each in masked two's complement. For example, y = -64 is stored
          // as 0xFC0.
          long blockKey = ((long) blockX & 0x3FFFFFF)
              | (((long) blockZ & 0x3FFFFFF) << 26)
              | (((long) blockY & 0xFFF) << 52);
          Location loc = new Location(player.getWorld(), blockX, blockY, blockZ);
          allProtected.put(blockKey, loc);
          allProtectedChunk.put(blockKey, chunkData);
          double distSq = pLoc.distanceSquared(loc);
          // Out-of-range blocks get no ray test; they can still become visible through the flood
          // fill below.
          if (distSq > revealRadSq) continue;

          // A block whose six neighbours all occlude cannot be seen, so it skips the costly ray
          // casts.
          if (!isBuried(worldIndex, chunkX, chunkZ, relX, blockY, relZ, minHeight, maxHeight)) {
            // Beyond 3 blocks (distance squared above 9), a block whose direction has a dot
            // product below -0.2 with the look direction lies behind the player and is skipped.
            // Blocks closer than that are always ray-tested.
            if (dsConfig.isFrustumCulling() && distSq > 9) {
              Vector blockDir =
                  new Vector(
                      blockX + 0.5 - pLoc.getX(),
                      blockY + 0.5 - pLoc.getY(),
                      blockZ + 0.5 - pLoc.getZ())
                      .normalize();
              if (playerDir.dot(blockDir) < -0.2) continue;
            }
            boolean canSee = hasLoSAsync(worldIndex, pLoc, loc, true);
            if (!canSee && hasVelocity) canSee = hasLoSAsync(worldIndex, futureLoc, loc, true);
            if (canSee) directlyVisible.add(blockKey);
          }
        }
      }
    }

    // Breadth-first fill over the six face neighbours. Every protected block touching a visible
    // one becomes visible, so a connected group is revealed once any member is seen. Only keys in
    // allProtected are added, which keeps the fill inside the scanned chunks and makes it end.
    Set<Long> finalVisible = new HashSet<>(directlyVisible);
    Set<Long> currentLayer = new HashSet<>(directlyVisible);
    int[][] offsets = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    while (!currentLayer.isEmpty()) {
      Set<Long> nextLayer = new HashSet<>();
      for (long key : currentLayer) {
        int bx = (int)(key & 0x3FFFFFF);
        // This sign-extends the 26-bit field: a raw 0x3FFFFFF decodes to -1.
        if (bx >= 0x2000000) bx -= 0x4000000;
        int bz = (int)((key >> 26) & 0x3FFFFFF);
        if (bz >= 0x2000000) bz -= 0x4000000;
        int by = (int)((key >> 52) & 0xFFF);
        // The 12-bit y field is sign-extended the same way: 0xFC0 (4032) decodes to 4032 - 4096 =
        // -64.
        if (by >= 0x800) by -= 0x1000;
        for (int[] off : offsets) {
          int ax = bx + off[0];
          int ay = by + off[1];
          int az = bz + off[2];
          long adjKey = (long)ax & 0x3FFFFFF | (((long)az & 0x3FFFFFF) << 26) | (((long)ay & 0xFFF) << 52);
          if (!finalVisible.contains(adjKey) && allProtected.containsKey(adjKey)) {
            finalVisible.add(adjKey);
            nextLayer.add(adjKey);
          }
        }
      }
      currentLayer = nextLayer;
    }

    // A reveal takes effect at once, but a hide needs bufferThreshold consecutive failed updates,
    // and any success clears the count. With a threshold of 3, a block is faked again on its third
    // failure in a row. visibleBlocks.add and remove return true only on a state change, so each
    // block is sent once per switch. Blocks that were never visible get no fake here and rely on
    // hideAllInChunk.
    int bufferThreshold = dsConfig.getVisibilityBuffer();
    for (Map.Entry<Long, Location> entry : allProtected.entrySet()) {
      long blockKey = entry.getKey();
      Location loc = entry.getValue();
      ChunkData chunkData = allProtectedChunk.get(blockKey);
      if (chunkData == null) continue;
      if (finalVisible.contains(blockKey)) {
        data.visibilityBuffer.remove(loc);
        if (data.visibleBlocks.add(loc)) {
          // The stored real data is sent when present; otherwise the live block is read.
          BlockData realData = chunkData.originalBlockData.get(loc);
          totalChanges.put(loc, realData != null ? realData : loc.getBlock().getBlockData());
        }
      } else {
        int failCount = data.visibilityBuffer.getOrDefault(loc, 0) + 1;
        data.visibilityBuffer.put(loc, failCount);
        if (failCount >= bufferThreshold && data.visibleBlocks.remove(loc)) {
          totalChanges.put(loc, getFakeMaterial(loc).createBlockData());
        }
      }
    }

    if (!totalChanges.isEmpty()) {
      player.sendMultiBlockChange(totalChanges);
    }
  }

  /**
   * Returns true only when all six neighbours occlude. Blocks on the bottom or top layer count as
   * exposed. Neighbours across a chunk edge come from the adjacent chunk's data, and a missing
   * adjacent chunk counts as exposed.
   */
  private boolean isBuried(
      Map<Long, ChunkData> worldIndex,
      int cx,
      int cz,
      int relX,
      int y,
      int relZ,
      int minHeight,
      int maxHeight) {
    // Excluding maxHeight - 1 keeps the y + 1 lookup inside the world's height range.
    if (y <= minHeight || y >= maxHeight - 1) return false;

    ChunkData center = worldIndex.get(Chunk.getChunkKey(cx, cz));
    if (center == null) return false;

    if (!center.isOccluding(relX, y + 1, relZ) || !center.isOccluding(relX, y - 1, relZ))
      return false;

    if (relX < 15) {
      if (!center.isOccluding(relX + 1, y, relZ)) return false;
    } else {
      ChunkData east = worldIndex.get(Chunk.getChunkKey(cx + 1, cz));
      if (east == null || !east.isOccluding(0, y, relZ)) return false;
    }
    if (relX > 0) {
      if (!center.isOccluding(relX - 1, y, relZ)) return false;
    } else {
      ChunkData west = worldIndex.get(Chunk.getChunkKey(cx - 1, cz));
      if (west == null || !west.isOccluding(15, y, relZ)) return false;
    }
    if (relZ < 15) {
      if (!center.isOccluding(relX, y, relZ + 1)) return false;
    } else {
      ChunkData south = worldIndex.get(Chunk.getChunkKey(cx, cz + 1));
      if (south == null || !south.isOccluding(relX, y, 0)) return false;
    }
    if (relZ > 0) {
      if (!center.isOccluding(relX, y, relZ - 1)) return false;
    } else {
      ChunkData north = worldIndex.get(Chunk.getChunkKey(cx, cz - 1));
      if (north == null || !north.isOccluding(relX, y, 15)) return false;
    }

    return true;
  }

  /**
   * Returns false for null points, different worlds or a world with no index; otherwise it uses
   * the index-based overload.
   */
  public boolean hasLoSAsync(Player player, Location eye, Location target, boolean isBlock) {
    if (eye == null || target == null || eye.getWorld() != target.getWorld()) return false;
    Map<Long, ChunkData> worldIndex = chunkMap.get(eye.getWorld().getUID());
    if (worldIndex == null) return false;
    return hasLoSAsync(worldIndex, eye, target, isBlock);
  }

  /**
   * The first clear ray wins. A block target is tried at its centre, then 6 face points and then 8
   * corner points, for up to 15 rays. Face and corner points lie 0.05 outside the block, in the
   * neighbouring cell, so such a ray succeeds when it can reach the open cell beside that face or
   * corner. A non-block target uses its centre and four points inside the cube at 0.1 and 0.9.
   */
  public boolean hasLoSAsync(
      Map<Long, ChunkData> worldIndex, Location eye, Location target, boolean isBlock) {
    if (eye.getWorld() != target.getWorld()) return false;
    if (isBlock) {
      if (isPathClearAsync(
          worldIndex, eye, target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5))
        return true;
      double[][] faces = {
        {-0.05, 0.5, 0.5},
        {1.05, 0.5, 0.5},
        {0.5, -0.05, 0.5},
        {0.5, 1.05, 0.5},
        {0.5, 0.5, -0.05},
        {0.5, 0.5, 1.05}
      };
      for (double[] off : faces) {
        if (isPathClearAsync(
            worldIndex, eye, target.getX() + off[0], target.getY() + off[1], target.getZ() + off[2]))
          return true;
      }
      
      double[][] corners = {
          {-0.05, -0.05, -0.05}, {1.05, -0.05, -0.05}, {-0.05, 1.05, -0.05}, {-0.05, -0.05, 1.05},
          {1.05, 1.05, -0.05}, {1.05, -0.05, 1.05}, {-0.05, 1.05, 1.05}, {1.05, 1.05, 1.05}
      };
      for (double[] off : corners) {
        if (isPathClearAsync(
            worldIndex, eye, target.getX() + off[0], target.getY() + off[1], target.getZ() + off[2]))
          return true;
      }
    } else {
      double tx = target.getX(), ty = target.getY(), tz = target.getZ();
      if (isPathClearAsync(worldIndex, eye, tx + 0.5, ty + 0.5, tz + 0.5)) return true;
      double lo = 0.1, hi = 0.9;
      if (isPathClearAsync(worldIndex, eye, tx + lo, ty + lo, tz + lo)) return true;
      if (isPathClearAsync(worldIndex, eye, tx + hi, ty + hi, tz + hi)) return true;
      if (isPathClearAsync(worldIndex, eye, tx + lo, ty + hi, tz + lo)) return true;
      if (isPathClearAsync(worldIndex, eye, tx + hi, ty + lo, tz + hi)) return true;
    }
    return false;
  }

  /**
   * Walks the grid cell by cell along the ray, where t = 1 is the target point. deltaX is the
   * t-length of one cell in x. For example, dx = 4 gives 0.25, and from x = 10.3 the first x
   * boundary comes at t = 0.7 * 0.25 = 0.175. maxX, maxY and maxZ hold the t of the next boundary
   * on each axis.
   */
  private boolean isPathClearAsync(
      Map<Long, ChunkData> worldIndex, Location start, double tx, double ty, double tz) {
    double x = start.getX(), y = start.getY(), z = start.getZ();
    int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
    int targetX = (int) Math.floor(tx), targetY = (int) Math.floor(ty), targetZ = (int) Math.floor(tz);
    double dx = tx - x, dy = ty - y, dz = tz - z;
    double rayLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
    int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
    int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
    int stepZ = dz > 0 ? 1 : (dz < 0 ? -1 : 0);
    double deltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.MAX_VALUE;
    double deltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.MAX_VALUE;
    double deltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.MAX_VALUE;
    double maxX = stepX > 0 ? (Math.floor(x) + 1 - x) * deltaX : (x - Math.floor(x)) * deltaX;
    double maxY = stepY > 0 ? (Math.floor(y) + 1 - y) * deltaY : (y - Math.floor(y)) * deltaY;
    double maxZ = stepZ > 0 ? (Math.floor(z) + 1 - z) * deltaZ : (z - Math.floor(z)) * deltaZ;
    // If 120 cells are crossed without reaching the target, leaving the height range or hitting a
    // blocker, the path counts as clear.
    int limit = 120;
    int minHeight = start.getWorld().getMinHeight();
    int maxHeight = start.getWorld().getMaxHeight();
    ChunkData lastChunk = null;
    long lastChunkKey = Long.MIN_VALUE;
    boolean firstStep = true;
    double currentT = 0;
    while (limit-- > 0) {
      if (ix == targetX && iy == targetY && iz == targetZ) return true;
      // Leaving the world's height range ends the ray as blocked.
      if (iy < minHeight || iy >= maxHeight) return false;
      long chunkKey = Chunk.getChunkKey(ix >> 4, iz >> 4);
      // Caches the last chunk looked up, since consecutive cells usually share a chunk. A chunk
      // with no data is treated as transparent.
      ChunkData chunkData =
          (chunkKey == lastChunkKey) ? lastChunk : worldIndex.get(lastChunkKey = chunkKey);
      lastChunk = chunkData;
      double nextT = Math.min(maxX, Math.min(maxY, maxZ));
      if (chunkData != null && chunkData.isOccluding(ix & 15, iy, iz & 15)) {
        // A ray that only clips an occluding cell's edge is not blocked. It must travel more than
        // 0.15 blocks through the cell; for example, a ray 8 blocks long crossing t 0.50 to 0.52
        // travels 0.16 and is blocked.
        double distInVoxel = (nextT - currentT) * rayLength;
        // The voxel the ray starts in is ignored on the first step
        if (distInVoxel > 0.15
            && (!firstStep || ix != (int) Math.floor(x) || iy != (int) Math.floor(y)
                || iz != (int) Math.floor(z))) {
          return ix == targetX && iy == targetY && iz == targetZ;
        }
      }
      firstStep = false;
      currentT = nextT;
      // The ray steps along whichever axis reaches its boundary first; ties go to y or z before x.
      if (maxX < maxY) {
        if (maxX < maxZ) {
          ix += stepX;
          maxX += deltaX;
        } else {
          iz += stepZ;
          maxZ += deltaZ;
        }
      } else {
        if (maxY < maxZ) {
          iy += stepY;
          maxY += deltaY;
        } else {
          iz += stepZ;
          maxZ += deltaZ;
        }
      }
    }
    return true;
  }

  /**
   * Runs on the chunk's region thread. It indexes the chunk if needed and blocks until that
   * finishes, then sends a fake block for every protected block the player is not tracked as
   * seeing. Finally it forces the next update so any visible blocks are revealed again. An
   * indexing error is logged and nothing is sent.
   */
  public void hideAllInChunk(Player player, int cx, int cz) {
    World world = player.getWorld();
    Scheduler.runRegion(
        plugin,
        new Location(world, cx << 4, 0, cz << 4),
        () -> {
          if (!world.isChunkLoaded(cx, cz)) return;
          Chunk chunk = world.getChunkAt(cx, cz);
          try {
            Future<?> indexing = indexChunk(chunk);
            // A null result means the chunk was already indexed or its world is disabled, so the
            // existing data is used as is.
            if (indexing != null) indexing.get();
          } catch (Exception e) {
            plugin.getLogger().warning("Could not index chunk " + cx + ", " + cz + ": " + e);
            return;
          }
          if (!player.isOnline()) return;
          Map<Long, ChunkData> worldIndex = chunkMap.get(world.getUID());
          if (worldIndex == null) return;
          long chunkKey = Chunk.getChunkKey(cx, cz);
          ChunkData chunkData = worldIndex.get(chunkKey);
          if (chunkData == null || chunkData.protectedBlocks.isEmpty()) return;
          int minHeight = world.getMinHeight();
          Map<Location, BlockData> changes = new HashMap<>();
          PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());
          BitSet protectedBits = chunkData.protectedBlocks;
          for (int i = protectedBits.nextSetBit(0); i >= 0; i = protectedBits.nextSetBit(i + 1)) {
            int relY = i >> 8;
            int blockY = relY + minHeight;
            int relX = (i >> 4) & 0xF, relZ = i & 0xF;
            Location loc = new Location(world, (cx << 4) + relX, blockY, (cz << 4) + relZ);
            if (!data.visibleBlocks.contains(loc)) {
              changes.put(loc, getFakeMaterial(loc).createBlockData());
            }
          }
          if (!changes.isEmpty()) player.sendMultiBlockChange(changes);
          data.forceUpdate.set(true);
        });
  }

  public void hideAllInChunk(Player player, Chunk chunk) {
    hideAllInChunk(player, chunk.getX(), chunk.getZ());
  }

  /**
   * Sends real data for every protected block recorded in the player's current world that is not
   * already marked visible, and marks each of them visible. Offline players and disabled worlds
   * are skipped.
   */
  public void revealAll(Player player) {
    if (!player.isOnline() || !dsConfig.isEnabledWorld(player.getWorld())) return;
    Map<Long, ChunkData> worldIndex = chunkMap.get(player.getWorld().getUID());
    if (worldIndex == null) return;
    PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());
    Map<Location, BlockData> changes = new HashMap<>();
    for (ChunkData chunkData : worldIndex.values()) {
      chunkData.originalBlockData.forEach((loc, real) -> {
        if (data.visibleBlocks.add(loc)) changes.put(loc, real);
      });
    }
    if (!changes.isEmpty()) player.sendMultiBlockChange(changes);
  }

  /**
   * Targets players whose feet are within 40 blocks of the origin (1600 is 40 squared). Each one
   * gets a force flag and, if no update is running, an immediate forced update on the pool. If an
   * update is already running, the flag makes the player's next update forced.
   */
  public void revealInstant(Location origin) {
    if (origin == null || origin.getWorld() == null) return;
    for (Player player : origin.getWorld().getPlayers()) {
      if (player.getLocation().distanceSquared(origin) > 1600) continue;
      PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), k -> new PlayerData());
      data.forceUpdate.set(true);
      if (data.processing.compareAndSet(false, true)) {
        Location eye = player.getEyeLocation();
        PlayerUpdateSnapshot snap =
            new PlayerUpdateSnapshot(player, eye, player.getChunk().getX(), player.getChunk().getZ(), true);
        workerPool.submit(
            () -> {
              try {
                updateForPlayerAsync(snap);
              } finally {
                data.processing.set(false);
              }
            });
      }
    }
  }

  /**
   * The snapshot is taken on the calling thread and scanned on the pool. Returns null when the
   * world is disabled or the chunk is already indexed. A chunk with neither protected nor
   * occluding blocks is not stored, so a later call indexes it again.
   */
  public Future<?> indexChunk(Chunk chunk) {
    if (!dsConfig.isEnabledWorld(chunk.getWorld())) return null;
    UUID worldUid = chunk.getWorld().getUID();
    Map<Long, ChunkData> worldIndex =
        chunkMap.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
    long chunkKey = chunk.getChunkKey();
    if (worldIndex.containsKey(chunkKey)) return null;
    int minHeight = chunk.getWorld().getMinHeight();
    int maxHeight = chunk.getWorld().getMaxHeight();
    ChunkSnapshot snapshot = chunk.getChunkSnapshot();
    int chunkX = chunk.getX(), chunkZ = chunk.getZ();
    World world = chunk.getWorld();
    return workerPool.submit(
        () -> {
          // Re-checked on the worker in case another task indexed this chunk after the first
          // check.
          if (worldIndex.containsKey(chunkKey)) return;
          ChunkData chunkData = new ChunkData(chunkKey, minHeight);
          boolean hasProtected = false;
          for (int y = minHeight; y < maxHeight; y++) {
            int relY = y - minHeight;
            for (int x = 0; x < 16; x++) {
              for (int z = 0; z < 16; z++) {
                Material type = snapshot.getBlockType(x, y, z);
                int bitIndex = (relY << 8) | (x << 4) | z;
                // A block occludes only if its material occludes and is not listed by
                // TransparentBlocks.
                if (type.isOccluding() && !TransparentBlocks.isTransparent(type)) {
                  chunkData.occludingBlocks.set(bitIndex);
                }
                if (dsConfig.getProtectedBlocks().contains(type)) {
                  chunkData.protectedBlocks.set(bitIndex);
                  hasProtected = true;
                  Location loc = new Location(world, (chunkX << 4) + x, y, (chunkZ << 4) + z);
                  chunkData.originalBlockData.put(loc, snapshot.getBlockData(x, y, z));
                }
              }
            }
          }
          if (hasProtected || !chunkData.occludingBlocks.isEmpty()) {
            worldIndex.put(chunkKey, chunkData);
          }
        });
  }

  /**
   * Drops only the chunk index; per-player state for the chunk is cleared separately by
   * cleanupChunk.
   */
  public void removeChunk(Chunk chunk) {
    Map<Long, ChunkData> worldIndex = chunkMap.get(chunk.getWorld().getUID());
    if (worldIndex != null) worldIndex.remove(chunk.getChunkKey());
  }

  /**
   * Updates one block's occluding and protected bits and stores its real data if it is protected.
   * The player passed in is marked as already seeing the block, so no reveal is sent back to them.
   * Nearby players then get a forced update.
   */
  public void addBlock(Player player, Block block) {
    if (!dsConfig.isEnabledWorld(block.getWorld())) return;
    UUID worldUid = block.getWorld().getUID();
    Map<Long, ChunkData> worldIndex =
        chunkMap.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
    long chunkKey = block.getChunk().getChunkKey();
    ChunkData chunkData =
        worldIndex.computeIfAbsent(chunkKey, k -> new ChunkData(chunkKey, block.getWorld().getMinHeight()));
    int relY = block.getY() - block.getWorld().getMinHeight();
    // Masking with 0xF gives the in-chunk coordinate even for negatives; for example, x = -1 gives
    // 15.
    int bitIndex = (relY << 8) | ((block.getX() & 0xF) << 4) | (block.getZ() & 0xF);
    if (block.getType().isOccluding() && !TransparentBlocks.isTransparent(block.getType())) {
      // Bitsets are replaced with changed copies and never changed in place, so a worker iterating
      // the old set is unaffected.
      chunkData.occludingBlocks = withBit(chunkData.occludingBlocks, bitIndex, true);
    } else {
      chunkData.occludingBlocks = withBit(chunkData.occludingBlocks, bitIndex, false);
    }
    if (dsConfig.getProtectedBlocks().contains(block.getType())) {
      chunkData.protectedBlocks = withBit(chunkData.protectedBlocks, bitIndex, true);
      chunkData.originalBlockData.put(block.getLocation(), block.getBlockData());
      if (player != null) {
        PlayerData data = playerData.get(player.getUniqueId());
        if (data != null) data.visibleBlocks.add(block.getLocation());
      }
    }
    revealInstant(block.getLocation());
  }

  /**
   * Clears both bits and the stored data for the block. Nearby players are forced to update only
   * when the world has an index.
   */
  public void removeBlock(Block block) {
    if (!dsConfig.isEnabledWorld(block.getWorld())) return;
    Map<Long, ChunkData> worldIndex = chunkMap.get(block.getWorld().getUID());
    if (worldIndex != null) {
      long chunkKey = block.getChunk().getChunkKey();
      ChunkData chunkData = worldIndex.get(chunkKey);
      if (chunkData != null) {
        int relY = block.getY() - block.getWorld().getMinHeight();
        int bitIndex = (relY << 8) | ((block.getX() & 0xF) << 4) | (block.getZ() & 0xF);
        chunkData.occludingBlocks = withBit(chunkData.occludingBlocks, bitIndex, false);
        chunkData.protectedBlocks = withBit(chunkData.protectedBlocks, bitIndex, false);
        chunkData.originalBlockData.remove(block.getLocation());
      }
      revealInstant(block.getLocation());
    }
  }

  /**
   * Copy-on-write helper: the original set is left untouched, and the caller stores the copy in
   * the volatile field.
   */
  private static BitSet withBit(BitSet bits, int index, boolean value) {
    BitSet copy = (BitSet) bits.clone();
    copy.set(index, value);
    return copy;
  }

  /**
   * A mode other than AUTO is taken as a material name, ignoring case, and an unknown name falls
   * back to AUTO. AUTO picks netherrack in the Nether, end stone in the End, and otherwise
   * deepslate below y 0 and stone above.
   */
  private Material getFakeMaterial(Location loc) {
    String mode = dsConfig.getFakeBlockMode();
    if (!mode.equalsIgnoreCase("AUTO")) {
      try {
        return Material.valueOf(mode.toUpperCase());
      } catch (IllegalArgumentException ignored) {
      }
    }

    World world = loc.getWorld();
    if (world == null) return Material.STONE;

    switch (world.getEnvironment()) {
      case NETHER: return Material.NETHERRACK;
      case THE_END: return Material.END_STONE;
      case NORMAL:
      default:
        return loc.getBlockY() < 0 ? Material.DEEPSLATE : Material.STONE;
    }
  }

  /**
   * Drops all of the player's state, so a returning player starts with empty visibility tracking.
   */
  public void cleanupPlayer(Player player) {
    playerData.remove(player.getUniqueId());
  }

  /**
   * On the pool, removes every player's visible and buffered entries that lie in this chunk of
   * this world. A reloaded chunk's blocks are then no longer treated as already revealed.
   */
  public void cleanupChunk(Chunk chunk) {
    long chunkKey = chunk.getChunkKey();
    UUID worldUid = chunk.getWorld().getUID();
    workerPool.submit(
        () -> {
          for (PlayerData data : playerData.values()) {
            data.visibleBlocks.removeIf(
                loc ->
                    loc.getWorld().getUID().equals(worldUid)
                        && Chunk.getChunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)
                            == chunkKey);
            data.visibilityBuffer
                .keySet()
                .removeIf(
                    loc ->
                        loc.getWorld().getUID().equals(worldUid)
                            && Chunk.getChunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)
                                == chunkKey);
          }
        });
  }

  /**
   * Returns a single line when the player has no state yet, for example a bypassing player or one
   * never scanned.
   */
  public String[] getDebugInfo(Player player) {
    PlayerData data = playerData.get(player.getUniqueId());
    if (data == null) return new String[] {"No tracking data (player never scanned)."};
    return new String[] {
      "Visible blocks: " + data.visibleBlocks.size(),
      "Visibility buffer entries: " + data.visibilityBuffer.size(),
      "Scan processing: " + data.processing.get(),
      "Force update queued: " + data.forceUpdate.get(),
      "Has bypass perm: " + player.hasPermission("stopesp.bypass"),
      "World enabled: " + dsConfig.isEnabledWorld(player.getWorld()),
      "Reveal radius: " + dsConfig.getRevealRadius(player.getWorld()) + " blocks"
    };
  }

  public DeepShieldConfig getDsConfig() {
    return dsConfig;
  }

  public boolean isEnabled() {
    return enabled;
  }

  // ─── Data Classes ─────────────────────────────────────────────────────────

  public static class ChunkData {
    final long chunkKey;
    /**
     * Used to turn a world y into the row offset of the bit index.
     */
    final int worldMinHeight;
    // Worker threads read these while blocks change: a change replaces the bitset with a changed copy
    volatile BitSet protectedBlocks = new BitSet();
    volatile BitSet occludingBlocks = new BitSet();
    /**
     * The real block data of each protected block, sent whenever the block is revealed.
     */
    final Map<Location, BlockData> originalBlockData = new ConcurrentHashMap<>();

    public ChunkData(long chunkKey, int worldMinHeight) {
      this.chunkKey = chunkKey;
      this.worldMinHeight = worldMinHeight;
    }

    /**
     * Positions below the world floor count as occluding, so rays and burial checks never see
     * through the bottom. x and z must be 0 to 15.
     */
    public boolean isOccluding(int x, int y, int z) {
      if (y < worldMinHeight) return true;
      int relY = y - worldMinHeight;
      return occludingBlocks.get((relY << 8) | (x << 4) | z);
    }
  }

  /**
   * lastUpdateLoc and lastUpdateTime are used only by updates, which are submitted only after
   * winning the processing flag. visibleBlocks holds the blocks the player has been sent real data
   * for. visibilityBuffer counts consecutive failed visibility checks per block.
   */
  private static class PlayerData {
    Location lastUpdateLoc;
    long lastUpdateTime;
    final Set<Location> visibleBlocks = ConcurrentHashMap.newKeySet();
    final Map<Location, Integer> visibilityBuffer = new ConcurrentHashMap<>();
    final AtomicBoolean processing = new AtomicBoolean(false);
    final AtomicBoolean forceUpdate = new AtomicBoolean(false);
  }

  /**
   * The player's eye position and chunk as read on the scheduling thread. The force flag bypasses
   * the update throttle.
   */
  private static class PlayerUpdateSnapshot {
    final Player player;
    final Location eyeLoc;
    final int chunkX, chunkZ;
    final boolean force;

    PlayerUpdateSnapshot(Player player, Location eyeLoc, int chunkX, int chunkZ, boolean force) {
      this.player = player;
      this.eyeLoc = eyeLoc;
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.force = force;
    }
  }
}
