/*
 * Runs a game-server plugin that paints pictures onto rectangles of placed Canvas blocks by
 * turning each 32x32 tile of an image into the texture of one block type from a fixed pool of
 * numbered slot block types. The set command finds the rectangle the player looks at, loads the
 * image from a URL or the images/ folder on a background executor, cuts it into tiles named by
 * SHA-256, and maps each distinct tile hash to a pool slot, so identical tiles share one slot.
 * Placement then runs on the world thread, which swaps the Canvas blocks for slot blocks and
 * records one CanvasBlock per cell. Breaking or removing any slot block of an image clears the
 * whole group and returns its slots through reference counts kept under poolLock. The block
 * records live in canvases.json, and a periodic task writes them when the dirty flag is set.
 */
package de.fenmenex.canvas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.setup.RequestCommonAssetsRebuild;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.common.CommonAssetModule;
import com.hypixel.hytale.server.core.asset.common.asset.FileCommonAsset;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FenmenexCanvas extends JavaPlugin {

    /**
     * Each block shows one square tile of this many pixels, so a 100x70 image needs ceil(100/32)=4
     * by ceil(70/32)=3 blocks before the canvas and MAX_GRID caps apply.
     */
    static final int TILE_SIZE = 32;
    /**
     * Also bounds the neighbour scan in detectCanvasGrid to 8 steps in each direction from the
     * target block.
     */
    static final int MAX_GRID = 9;          // never more than 9x9 per image
    /**
     * Cooldown between set commands per player. It is measured from the last set that got past
     * grid detection.
     */
    static final long RATE_LIMIT_MS = 5000;
    /**
     * The error text "max 5120 KB" used in loadImage and downloadBytes is written out by hand to
     * match this value.
     */
    static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024; // 5 MB for local file AND URL
    /**
     * Used as both the connect and the read timeout, and applied again on every redirect hop.
     */
    static final int DOWNLOAD_TIMEOUT_MS = 10000;
    /**
     * Reach of the ray that picks the looked-at block for set, remove and info.
     */
    static final double MAX_RAYCAST_DISTANCE = 6.0;

    /**
     * Asset pack under which every slot texture is registered with the common asset module.
     */
    static final String PACK_NAME = "FenmenexCanvas";
    /**
     * The blank placeable block. Only blocks with this id count when a rectangle is detected, so a
     * block already showing an image cannot be painted again until it is cleared.
     */
    static final String CANVAS_BLOCK_ID = "FenmenexCanvas_Canvas";
    /**
     * Slot block ids and texture paths are this prefix plus a zero-padded number. For example,
     * slot 7 becomes FenmenexCanvas_Slot007, and slot 1024 becomes FenmenexCanvas_Slot1024 because
     * %03d sets only a minimum width.
     */
    static final String SLOT_PREFIX = "FenmenexCanvas_Slot";

    /**
     * One pretty-printing Gson instance is shared by config.json and canvases.json.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ============================================================
    // CONFIG
    // ============================================================

    static class CanvasConfig {
        /** Total number of pooled blocks. Hard cap = number of slot assets in the pack. */
        int poolSize = 1024;
        /** true: only OPs may place/remove. false: anyone. */
        boolean requireOp = true;
        /** Optional ffmpeg binary for WebP/AVIF (just a name or path; empty = disabled). */
        String ffmpegPath = "ffmpeg";
    }

    /**
     * loadConfig replaces the whole object, both at setup and from /canvas reload.
     */
    private CanvasConfig config = new CanvasConfig();

    // ============================================================
    // DATA
    // ============================================================

    static class CanvasBlock {
        String id;            // unique per physical block
        /**
         * A random UUID created once per set command, so remove and break can find every cell of
         * the same picture.
         */
        String groupId;       // shared across all blocks of one image
        String ownerUuid;
        String ownerName;
        String worldName;
        int blockX, blockY, blockZ;
        /**
         * initPool may rewrite this on load so that all blocks with the same textureHash point at
         * one slot.
         */
        int slotNumber;       // pool slot 1..poolSize
        String imageUrl;      // URL or local file name (for display only)
        /**
         * Lower-case hex digest. It also names the tile's PNG in textures/ and is the key in
         * hashToSlot and hashRefCount.
         */
        String textureHash;   // SHA-256 of this block's PNG
        /**
         * Epoch milliseconds at placement. It is stored and serialised but never read here.
         */
        long createdAt;
    }

    /**
     * Copy-on-write list, because commands, the break system and the save task iterate it while
     * the world thread appends. Each iteration sees a snapshot taken when it starts.
     */
    private final List<CanvasBlock> blocks = new CopyOnWriteArrayList<>();
    /**
     * Player UUID mapped to the wall-clock milliseconds of that player's last accepted set
     * command.
     */
    private final ConcurrentHashMap<UUID, Long> rateLimits = new ConcurrentHashMap<>();

    // ---- Pool management ----
    private final Object poolLock = new Object();
    /**
     * One slot per distinct tile hash. This is what lets equal tiles, such as repeated transparent
     * padding, reuse one block type.
     */
    private final Map<String, Integer> hashToSlot = new HashMap<>();
    /**
     * Number of CanvasBlock records that use each hash. When it drops to zero, releaseBlock puts
     * the slot back into freeSlots.
     */
    private final Map<String, Integer> hashRefCount = new HashMap<>();
    /**
     * Sorted set, so pollFirst in ensureSlot always hands out the lowest free slot number.
     */
    private final TreeSet<Integer> freeSlots = new TreeSet<>();

    /**
     * Set by placement and removal and cleared by the save task. Saves therefore happen at most
     * every 30 seconds, plus once at shutdown.
     */
    private boolean dirty = false;
    /**
     * Kept so that shutdown can cancel the periodic save.
     */
    private ScheduledFuture<?> saveTask;

    public FenmenexCanvas(@Nonnull JavaPluginInit init) {
        super(init);
    }

    // ============================================================
    // LIFECYCLE
    // ============================================================

    @Override
    protected void setup() {
        // Order matters here. The config must exist before initPool reads poolSize, and the block
        // records must be loaded before initPool rebuilds the slot maps from them.
        loadConfig();
        loadBlocks();
        ensureImagesFolder();
        initPool();

        this.getEntityStoreRegistry().registerSystem(new CanvasBreakBlockSystem());
        this.getCommandRegistry().registerCommand(new CanvasCommand(this));

        log("Setup. " + blocks.size() + " block(s), pool " + config.poolSize + ", "
                + hashToSlot.size() + " slot(s) in use, requireOp=" + config.requireOp);
    }

    @Override
    protected void start() {
        // Registers the saved PNG of every in-use slot again, so canvases loaded from
        // canvases.json show their images after a start.
        reregisterAllTextures();

        // Every 30 seconds, after a first delay of 30 seconds, writes canvases.json only if
        // something changed since the last write.
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            if (dirty) {
                saveBlocks();
                dirty = false;
            }
        }, 30, 30, TimeUnit.SECONDS);
        log("Started.");
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a save that is already running finish. The final save below then
        // covers any change made after it.
        if (saveTask != null) saveTask.cancel(false);
        if (dirty) saveBlocks();
        log("Shutdown.");
    }

    // ============================================================
    // CONFIG
    // ============================================================

    private void loadConfig() {
        // A missing config.json is created with the defaults. A file that cannot be read or parsed
        // falls back to defaults without being overwritten.
        File file = new File(getDataDir(), "config.json");
        if (!file.exists()) {
            config = new CanvasConfig();
            saveConfig();
            return;
        }
        try (Reader reader = new FileReader(file)) {
            CanvasConfig loaded = GSON.fromJson(reader, CanvasConfig.class);
            // Gson returns null for an empty file, and in that case the previous config object is
            // kept.
            if (loaded != null) config = loaded;
        } catch (Exception e) {
            log("config load error, defaults: " + e.getMessage());
            config = new CanvasConfig();
        }
        // A poolSize of 0 or below, such as -5 from a hand-edited file, is reset to 1024.
        if (config.poolSize < 1) config.poolSize = 1024;
    }

    private void saveConfig() {
        try (Writer writer = new FileWriter(new File(getDataDir(), "config.json"))) {
            GSON.toJson(config, writer);
        } catch (Exception e) {
            log("config save error: " + e.getMessage());
        }
    }

    // ============================================================
    // POOL / SLOT MANAGEMENT
    // ============================================================

    private void initPool() {
        // Rebuilds all three pool structures from the loaded block records. A block with no hash,
        // or with a slot outside 1..poolSize, is skipped and gets no reference count.
        synchronized (poolLock) {
            hashToSlot.clear();
            hashRefCount.clear();
            freeSlots.clear();

            // Starts with every slot from 1 to poolSize free, then takes out the slots that stored
            // blocks claim.
            for (int i = 1; i <= config.poolSize; i++) freeSlots.add(i);

            for (CanvasBlock block : blocks) {
                if (block.textureHash == null) continue;
                if (block.slotNumber < 1 || block.slotNumber > config.poolSize) continue;

                // The first block seen with a hash claims its stored slot. Later blocks with the
                // same hash are moved onto that slot. For example, hash H at slots 5 and 9 ends as
                // slot 5 with a count of 2, and slot 9 stays free unless another hash claims it.
                Integer existing = hashToSlot.get(block.textureHash);
                if (existing == null) {
                    hashToSlot.put(block.textureHash, block.slotNumber);
                    hashRefCount.put(block.textureHash, 1);
                    freeSlots.remove(block.slotNumber);
                } else {
                    block.slotNumber = existing;
                    hashRefCount.merge(block.textureHash, 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Read under poolLock because the world thread and the loader thread both change freeSlots.
     */
    private int freeSlotCount() {
        synchronized (poolLock) { return freeSlots.size(); }
    }

    /** How many DISTINCT new hashes would need a fresh slot among the given tile hashes. */
    private int newDistinctCount(List<String> tileHashes) {
        // Counts each unknown hash once. With tiles [A, B, A, C] and only A already mapped, the
        // result is 2 (B and C).
        synchronized (poolLock) {
            Set<String> newOnes = new HashSet<>();
            for (String h : tileHashes) {
                if (!hashToSlot.containsKey(h)) newOnes.add(h);
            }
            return newOnes.size();
        }
    }

    /** Maps a tile hash to a slot, allocating if new. Returns -1 if pool exhausted. */
    private int ensureSlot(String textureHash) {
        // A known hash returns its slot without touching the reference count. The count rises
        // later through retainBlock, once per placed block.
        synchronized (poolLock) {
            Integer existing = hashToSlot.get(textureHash);
            if (existing != null) return existing;

            // Returns -1 when no slot is free, and SetCommand then aborts with a pool-full
            // message.
            if (freeSlots.isEmpty()) return -1;

            // Takes the lowest free number and registers the tile's PNG for it while still holding
            // the lock.
            int slot = freeSlots.pollFirst();
            hashToSlot.put(textureHash, slot);
            registerSlotTexture(slot, textureHash);
            return slot;
        }
    }

    private void retainBlock(String textureHash) {
        synchronized (poolLock) {
            // Called once per CanvasBlock record, so a hash used by three cells of one image
            // reaches a count of 3.
            hashRefCount.merge(textureHash, 1, Integer::sum);
        }
    }

    private void releaseBlock(String textureHash) {
        synchronized (poolLock) {
            // A hash with no count is ignored, so releasing twice never returns a slot twice.
            Integer count = hashRefCount.get(textureHash);
            if (count == null) return;

            // The last user frees the slot. For example, a count of 3 goes 3 to 2 to 1, and the
            // next release removes the hash and returns its slot to freeSlots.
            if (count <= 1) {
                hashRefCount.remove(textureHash);
                Integer slot = hashToSlot.remove(textureHash);
                if (slot != null) freeSlots.add(slot);
            } else {
                hashRefCount.put(textureHash, count - 1);
            }
        }
    }

    private void reregisterAllTextures() {
        int count = 0;
        File textureDir = getTextureDir();

        // Copies the map under the lock so that the file reads and asset registration below run
        // without holding poolLock.
        Map<String, Integer> snapshot;
        synchronized (poolLock) {
            snapshot = new HashMap<>(hashToSlot);
        }

        for (Map.Entry<String, Integer> entry : snapshot.entrySet()) {
            File textureFile = new File(textureDir, entry.getKey() + ".png");
            // Hashes whose PNG is missing from textures/ are skipped, and their slot keeps
            // whatever texture it already has.
            if (!textureFile.exists()) continue;
            try {
                byte[] data = Files.readAllBytes(textureFile.toPath());
                // The texture in textures/<hash>.png is published under the slot's fixed asset
                // path, so the slot block type shows this tile.
                CommonAssetModule.get().addCommonAsset(PACK_NAME,
                        new FileCommonAsset(textureFile.toPath(),
                                slotTexturePath(entry.getValue()), data));
                count++;
            } catch (Exception e) {
                log("re-register error slot " + entry.getValue() + ": " + e.getMessage());
            }
        }
        if (count > 0) log("Re-registered " + count + " texture(s).");
    }

    private void registerSlotTexture(int slot, String textureHash) {
        // Expects the PNG that processImage already wrote under the hash name. A read or
        // registration error is only logged.
        File textureFile = new File(getTextureDir(), textureHash + ".png");
        try {
            byte[] data = Files.readAllBytes(textureFile.toPath());
            CommonAssetModule.get().addCommonAsset(PACK_NAME,
                    new FileCommonAsset(textureFile.toPath(),
                            slotTexturePath(slot), data));
        } catch (Exception e) {
            log("Error registering slot texture: " + e.getMessage());
        }
    }

    private static String slotBlockId(int slot) {
        // Must produce the same ids as the slot block assets of the pack, because setBlockRotated
        // looks them up by this key.
        return String.format("%s%03d", SLOT_PREFIX, slot);
    }

    private static String slotTexturePath(int slot) {
        // Asset path of the texture each slot block type uses. Registering a PNG under it changes
        // what that slot shows.
        return String.format("BlockTextures/%s%03d.png", SLOT_PREFIX, slot);
    }

    /** Returns the slot number for a pool block id, or -1. */
    private static int getSlotFromBlockId(String blockId) {
        // Non-slot blocks give -1, for example FenmenexCanvas_Canvas. A prefix followed by
        // non-digits also gives -1 through the catch, and FenmenexCanvas_Slot042 gives 42.
        if (blockId == null || !blockId.startsWith(SLOT_PREFIX)) return -1;
        try {
            return Integer.parseInt(blockId.substring(SLOT_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ============================================================
    // BLOCK READ/WRITE + CANVAS SHAPE DETECTION
    // ============================================================

    /** Block id at (x,y,z), or null if the chunk isn't loaded / no block. */
    @Nullable
    private String blockIdAt(World world, int x, int y, int z) {
        // Looks up only chunks that are already loaded, never loading one. An unloaded chunk reads
        // as null, so it also ends a rectangle scan.
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null) return null;
        BlockType bt = chunk.getBlockType(x, y, z);
        return bt == null ? null : bt.getId();
    }

    /**
     * Places the block without rotation. Removal uses this overload to write Empty.
     */
    private boolean setBlockAt(World world, int x, int y, int z, String blockId) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null) return false;
        return chunk.setBlock(x, y, z, blockId);
    }

    /**
     * Places the block with a rotation, going through setBlockRotated, which resolves the asset
     * index itself.
     */
    private boolean setBlockAt(World world, int x, int y, int z, String blockId, int rotation) {
        WorldChunk chunk = world.getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(x, z));
        if (chunk == null) return false;
        return setBlockRotated(chunk, x, y, z, blockId, rotation);
    }

    /**
     * The image is placed over the exact rectangle of contiguous Canvas blocks the player looks at.
     * Returns null if the target isn't a canvas, the blocks don't form a full rectangle,
     * or the contiguous rectangle exceeds MAX_GRID.
     * Orientation is derived from the player position:
     * the canvas plane is the axis the player stands next to.
     */
    @Nullable
    private CanvasGrid detectCanvasGrid(World world, Vector3i target, Vector3d playerPos) {
        // The hit block must itself be a blank Canvas block, otherwise no grid is returned.
        if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, target.x(), target.y(), target.z()))) {
            return null;
        }

        // Side axis = the axis the player stands along relative to the hit block.
        double dx = playerPos.x() - (target.x() + 0.5);
        double dz = playerPos.z() - (target.z() + 0.5);
        int axis;   // side axis (0=X, 2=Z)
        int sign;
        // The player's larger offset decides the side. For a target at (5,64,3) and a player at
        // (10.2,64,3.5), dx=4.7 and dz=0, so the plane runs along Z with sign -1. A tie goes to
        // the Z plane.
        if (Math.abs(dx) >= Math.abs(dz)) {
            axis = 2;
            // The sign flips with the side the player stands on. This reverses the column
            // direction for the opposite face, so both sides get the same left-to-right order
            // relative to the viewer.
            sign = dx > 0 ? -1 : 1;
        } else {
            axis = 0;
            sign = dz > 0 ? 1 : -1;
        }

        // The scans below use (bx,by,bz) as the origin and offset it along the side axis or along
        // Y.
        int bx = target.x(), by = target.y(), bz = target.z();

        // Horizontal extent along the side axis.
        int hMin = 0, hMax = 0;
        // Walks outward up to 8 steps in each direction and stops at the first non-Canvas block.
        // hMin ends at zero or below and hMax at zero or above.
        for (int i = -1; i >= -(MAX_GRID - 1); i--) {
            Vector3i p = offsetPos(bx, by, bz, axis, i * sign);
            if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, p.x(), p.y(), p.z()))) break;
            hMin = i;
        }
        for (int i = 1; i <= MAX_GRID - 1; i++) {
            Vector3i p = offsetPos(bx, by, bz, axis, i * sign);
            if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, p.x(), p.y(), p.z()))) break;
            hMax = i;
        }

        // Vertical extent.
        int vMin = 0, vMax = 0;
        // The vertical extent is measured only in the target's own column. The rectangle check
        // below then confirms every other column.
        for (int j = 1; j <= MAX_GRID - 1; j++) {
            if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, bx, by + j, bz))) break;
            vMax = j;
        }
        for (int j = -1; j >= -(MAX_GRID - 1); j--) {
            if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, bx, by + j, bz))) break;
            vMin = j;
        }

        // For example, hMin=-2 and hMax=3 give a width of 6. Since each side scans up to 8 steps,
        // a span such as -5..5 yields 11 and is refused.
        int width = hMax - hMin + 1;   // along side axis
        int height = vMax - vMin + 1;  // along Y
        if (width > MAX_GRID || height > MAX_GRID) {
            return null;
        }

        // Verify the full width*height rectangle is present (disconnected strip => refuse).
        List<Vector3i> positions = new ArrayList<>();
        // Collects the positions row by row from the top, columns in increasing i. Any hole in the
        // bounding rectangle makes the whole detection return null.
        for (int j = vMax; j >= vMin; j--) {          // top row first
            for (int i = hMin; i <= hMax; i++) {
                Vector3i p = offsetPos(bx, by + j, bz, axis, i * sign);
                if (!CANVAS_BLOCK_ID.equals(blockIdAt(world, p.x(), p.y(), p.z()))) {
                    return null;
                }
                positions.add(p);
            }
        }

        CanvasGrid grid = new CanvasGrid();
        grid.positions = positions;
        grid.width = width;
        grid.height = height;
        // Rotation index 1 is used for planes along Z and 0 for planes along X. It is passed
        // straight to setBlockRotated.
        grid.rotation = (axis == 2) ? 1 : 0; // rotated when the plane is along Z
        return grid;
    }

    private static Vector3i offsetPos(int bx, int by, int bz, int axis, int amount) {
        // Axis 0 moves along X, axis 2 along Z, and any other value along Y, which the callers
        // here never pass.
        if (axis == 0) return new Vector3i(bx + amount, by, bz);
        if (axis == 2) return new Vector3i(bx, by, bz + amount);
        return new Vector3i(bx, by + amount, bz);
    }

    // ============================================================
    // IMAGE LOADING (URL or local file) -> tile PNGs
    // ============================================================

    private CompletableFuture<ImageResult> loadImage(String source, int maxTilesX, int maxTilesY) {
        // Does the download or file read, the decode and the tiling on the server's scheduled
        // executor. Failures are wrapped in CompletionException so that SetCommand's exceptionally
        // handler receives the original cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                byte[] raw;
                if (source.startsWith("http://") || source.startsWith("https://")) {
                    raw = downloadBytes(source);
                } else {
                    // Local file from the images/ folder. Plain name only, no path tricks.
                    if (source.contains("/") || source.contains("\\") || source.contains("..")) {
                        throw new IOException("Use just the file name (file must be in the images/ folder)");
                    }
                    File f = resolveImageFile(source);
                    if (f == null) throw new IOException("No file '" + source + "' in the images/ folder");
                    // The size is checked before reading, so oversized local files are never
                    // loaded into memory.
                    if (f.length() > MAX_IMAGE_BYTES) throw new IOException("Image too large (max 5120 KB)");
                    raw = Files.readAllBytes(f.toPath());
                }
                // Decoding and tiling run on the same background thread. processImage also writes
                // the tile PNGs to disk here.
                return processImage(decodeImageBytes(raw), maxTilesX, maxTilesY);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, HytaleServer.SCHEDULED_EXECUTOR);
    }

    private byte[] downloadBytes(String imageUrl) throws IOException {
        URL url = new URL(imageUrl);
        HttpURLConnection con;
        int status;
        // Redirects are followed by hand rather than by HttpURLConnection. This lets every hop
        // pass the scheme and host checks again.
        int redirects = 0;
        while (true) {
            String protocol = url.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new IOException("Only HTTP/HTTPS URLs are allowed");
            }
            // Resolves the host and refuses it if any address it resolves to is local or private.
            // This runs before each connection, redirects included.
            requirePublicHost(url);

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            con.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            con.setRequestProperty("User-Agent", "FenmenexCanvas/1.0");
            con.setInstanceFollowRedirects(false);

            con.connect();
            status = con.getResponseCode();
            // Treats 301, 302, 303, 307 and 308 as redirects. A missing Location header, or a 21st
            // redirect, ends the download with the status code.
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
                String location = con.getHeaderField("Location");
                con.disconnect();
                if (location == null || ++redirects > 20) {
                    throw new IOException("HTTP " + status);
                }
                // Resolves the Location header against the current URL, so relative redirects such
                // as /img.png work.
                url = new URL(url, location);
                continue;
            }
            break;
        }
        // Any final status other than 200 fails, including other 2xx codes.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            int total = 0, len;
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks and stops as soon as the running total passes 5 MB, whatever
            // Content-Length claims.
            while ((len = in.read(buf)) != -1) {
                total += len;
                if (total > MAX_IMAGE_BYTES) throw new IOException("Image too large (max 5120 KB)");
                out.write(buf, 0, len);
            }
        }
        con.disconnect();
        return out.toByteArray();
    }

    private static void requirePublicHost(URL url) throws IOException {
        String host = url.getHost();
        if (host == null || host.isEmpty()) throw new IOException("URL has no host");
        // Every resolved address must pass. The last clause masks the first IPv6 byte with 0xfe to
        // match the fc00::/7 unique-local range. An unresolvable host makes getAllByName throw
        // UnknownHostException.
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isLinkLocalAddress()
                    || addr.isSiteLocalAddress() || addr.isMulticastAddress()
                    || (addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc)) {
                throw new IOException("URL points to a local or private address");
            }
        }
    }

    private BufferedImage decodeImageBytes(byte[] raw) throws IOException {
        // ImageIO returns null when none of its readers recognises the bytes. Only then is ffmpeg
        // tried.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(raw));
        if (img != null) return img;

        // Not PNG/JPG/GIF -> try ffmpeg (covers WebP/AVIF and most other formats).
        BufferedImage converted = ffmpegToPng(raw);
        if (converted != null) return converted;

        throw new IOException("Unsupported image format. PNG/JPG/GIF work directly; "
                + "WebP/AVIF need ffmpeg (config: ffmpegPath).");
    }

    /** Converts arbitrary image bytes to a BufferedImage via ffmpeg. Null if ffmpeg is unavailable/failed. */
    @Nullable
    private BufferedImage ffmpegToPng(byte[] raw) {
        String ffmpeg = config.ffmpegPath;
        // A null or empty ffmpegPath turns conversion off, so such formats fail with the
        // unsupported-format message.
        if (ffmpeg == null || ffmpeg.isEmpty()) return null;

        File in = null;
        File out = null;
        try {
            in = File.createTempFile("glcanvas_in_", ".bin");
            out = File.createTempFile("glcanvas_out_", ".png");
            // The input goes through a temporary file because ffmpeg is given file paths rather
            // than a pipe.
            Files.write(in.toPath(), raw);

            // Arguments are passed as a list, with no shell. -y is required because createTempFile
            // already created the output file, and ffmpeg would otherwise stop at the overwrite
            // prompt.
            Process p = new ProcessBuilder(ffmpeg, "-hide_banner", "-loglevel", "error",
                    // Image demuxers only: playlists and other containers could open further files or URLs.
                    "-y", "-format_whitelist", "mov,bmp_pipe,cri_pipe,dds_pipe,dpx_pipe,exr_pipe,gem_pipe,gif_pipe,"
                    + "j2k_pipe,jpeg_pipe,jpegls_pipe,jpegxl_pipe,jpegxl_anim,pam_pipe,pbm_pipe,pcx_pipe,pfm_pipe,"
                    + "pgm_pipe,pgmyuv_pipe,pgx_pipe,phm_pipe,photocd_pipe,pictor_pipe,png_pipe,ppm_pipe,psd_pipe,"
                    + "qdraw_pipe,qoi_pipe,sgi_pipe,sunrast_pipe,svg_pipe,tiff_pipe,vbn_pipe,webp_pipe,xbm_pipe,"
                    + "xpm_pipe,xwd_pipe", "-i", in.getAbsolutePath(), out.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();

            // With stderr merged into stdout, draining to end of stream first keeps a full pipe
            // from stalling ffmpeg. The 15 second wait starts only after its output closes.
            try (InputStream pout = p.getInputStream()) {
                pout.readAllBytes(); // drain so the process can't block
            }
            if (!p.waitFor(15, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // A non-zero exit or an empty output file yields null, and decodeImageBytes then
            // throws its unsupported-format error.
            if (p.exitValue() != 0 || out.length() == 0) return null;
            return ImageIO.read(out);
        } catch (Exception e) {
            log("ffmpeg convert failed: " + e.getMessage());
            return null;
        } finally {
            // Both temporary files are deleted on every exit path, whether the result is success,
            // timeout or exception.
            if (in != null) in.delete();
            if (out != null) out.delete();
        }
    }

    private ImageResult processImage(BufferedImage original, int maxTilesX, int maxTilesY) throws IOException {
        // Image's full tile needs (block size), capped at the available canvas rectangle and MAX_GRID.
        int needTilesX = (int) Math.ceil(original.getWidth() / (double) TILE_SIZE);
        int needTilesY = (int) Math.ceil(original.getHeight() / (double) TILE_SIZE);

        // The result grid never exceeds the detected rectangle but may be smaller. A 640x320 image
        // on a 3x3 canvas gets a 3x3 grid drawn at 96x48 with offsetY=24.
        int gridW = Math.max(1, Math.min(needTilesX, Math.min(maxTilesX, MAX_GRID)));
        int gridH = Math.max(1, Math.min(needTilesY, Math.min(maxTilesY, MAX_GRID)));

        int fitW = gridW * TILE_SIZE;
        int fitH = gridH * TILE_SIZE;

        // Scale to fit (never stretch), center on a transparent canvas.
        double scale = Math.min(fitW / (double) original.getWidth(), fitH / (double) original.getHeight());
        int drawW = (int) Math.round(original.getWidth() * scale);
        int drawH = (int) Math.round(original.getHeight() * scale);
        int offsetX = (fitW - drawW) / 2;
        int offsetY = (fitH - drawH) / 2;

        // ARGB with nothing drawn in the margins, so padding tiles come out fully transparent.
        BufferedImage fitted = new BufferedImage(fitW, fitH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = fitted.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(original, offsetX, offsetY, drawW, drawH, null);
        g2d.dispose();

        List<String> tileHashes = new ArrayList<>();
        File textureDir = getTextureDir();

        // Tiles are produced row by row from the top, matching the order of CanvasGrid.positions,
        // which SetCommand relies on when it pairs them.
        for (int row = 0; row < gridH; row++) {
            for (int col = 0; col < gridW; col++) {
                BufferedImage tile = fitted.getSubimage(col * TILE_SIZE, row * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(tile, "PNG", baos);
                byte[] data = baos.toByteArray();

                // The digest of the encoded PNG names the file. Tiles that encode to identical
                // bytes, such as fully transparent padding, get one hash and later one slot.
                String hash = sha256(data);
                // Writing a hash that already exists overwrites the file with the same bytes.
                Files.write(new File(textureDir, hash + ".png").toPath(), data);
                tileHashes.add(hash);
            }
        }

        ImageResult result = new ImageResult();
        result.tileHashes = tileHashes;
        result.gridWidth = gridW;
        result.gridHeight = gridH;
        return result;
    }

    static class ImageResult {
        /**
         * Row-major hashes, gridWidth*gridHeight of them, with the top row first. A hash may
         * repeat.
         */
        List<String> tileHashes;
        int gridWidth, gridHeight;
    }

    static class CanvasGrid {
        /**
         * Its width may exceed the image's gridWidth. SetCommand indexes this list with the canvas
         * width, not the image width.
         */
        List<Vector3i> positions; // row-major, top row first
        int width, height;
        /**
         * Passed unchanged as the rotation index to setBlockRotated.
         */
        int rotation;             // 0 = unrotated, 1 = rotated
    }

    private static String sha256(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(data);
            StringBuilder sb = new StringBuilder(64);
            // Two lower-case hex digits per byte give the 64-character names used for files and
            // pool keys.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    // ============================================================
    // STORAGE
    // ============================================================

    private File getDataDir() {
        // The path is relative to the server's working directory, and mkdirs runs on every call so
        // callers never find the folder missing.
        File dataDir = new File("mods/de.fenmenex_FenmenexCanvas");
        dataDir.mkdirs();
        return dataDir;
    }

    private File getTextureDir() {
        File dir = new File(getDataDir(), "textures");
        dir.mkdirs();
        return dir;
    }

    private File getImagesDir() {
        File dir = new File(getDataDir(), "images");
        dir.mkdirs();
        return dir;
    }

    /**
     * Finds a file in the images/ folder by exact name, or by base name (extension optional,
     * case-insensitive). So "sun" matches sun.png, sun.jpg, SUN.gif, etc.
     */
    @Nullable
    private File resolveImageFile(String name) {
        // An exact name wins. Otherwise the first file whose full name or name-without-extension
        // matches case-insensitively is used. For example, "sun" finds SUN.gif, and the order in
        // which several candidates are seen is whatever listFiles returns.
        File dir = getImagesDir();
        File direct = new File(dir, name);
        if (direct.isFile()) return direct;

        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (!f.isFile()) continue;
            String fn = f.getName();
            if ("READ_ME.txt".equalsIgnoreCase(fn)) continue;
            int dot = fn.lastIndexOf('.');
            // A name whose only dot is at index 0, such as ".hidden", keeps the whole name as its
            // base.
            String base = dot > 0 ? fn.substring(0, dot) : fn;
            if (fn.equalsIgnoreCase(name) || base.equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    private void ensureImagesFolder() {
        // The help file is written only once. Later edits to it are left alone, and
        // resolveImageFile skips it.
        File readme = new File(getImagesDir(), "READ_ME.txt");
        if (readme.exists()) return;
        try (Writer w = new FileWriter(readme)) {
            w.write("Drop image files here (PNG / JPG, max 5 MB), then in-game:\n"
                    + "  /canvas set <filename>\n"
                    + "URLs work too:  /canvas set https://example.com/pic.png\n");
        } catch (Exception ignored) {}
    }

    private void loadBlocks() {
        File file = new File(getDataDir(), "canvases.json");
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            // A TypeToken is needed because a plain class literal cannot carry the
            // List<CanvasBlock> element type through erasure.
            Type type = new TypeToken<List<CanvasBlock>>(){}.getType();
            List<CanvasBlock> loaded = GSON.fromJson(reader, type);
            // Records are appended only after a full parse, so a broken file leaves the list empty
            // rather than half-filled.
            if (loaded != null) blocks.addAll(loaded);
        } catch (Exception e) {
            log("Error loading canvases: " + e.getMessage());
        }
    }

    private void saveBlocks() {
        try (Writer writer = new FileWriter(new File(getDataDir(), "canvases.json"))) {
            // Serialises the whole copy-on-write list as it is at this moment, rewriting the file
            // each time.
            GSON.toJson(blocks, writer);
        } catch (Exception e) {
            log("Error saving canvases: " + e.getMessage());
        }
    }

    // ============================================================
    // QUERY HELPERS
    // ============================================================

    @Nullable
    private CanvasBlock getBlockAt(String worldName, int x, int y, int z) {
        // Linear search that returns the first record matching world name and coordinates exactly.
        for (CanvasBlock block : blocks) {
            if (block.worldName.equals(worldName) &&
                    block.blockX == x && block.blockY == y && block.blockZ == z) {
                return block;
            }
        }
        return null;
    }

    private List<CanvasBlock> getBlocksByGroup(String groupId) {
        List<CanvasBlock> result = new ArrayList<>();
        for (CanvasBlock block : blocks) {
            // Returns a new list, so callers can remove records from blocks while iterating the
            // result.
            if (groupId.equals(block.groupId)) result.add(block);
        }
        return result;
    }

    private void removeGroupData(String groupId) {
        // Releases each record's hash before dropping it, so slots used only by this image return
        // to the pool.
        for (CanvasBlock block : getBlocksByGroup(groupId)) {
            releaseBlock(block.textureHash);
            blocks.remove(block);
        }
        dirty = true;
    }

    boolean isOp(PlayerRef playerRef) {
        // A player counts as OP when holding the wildcard "*" permission.
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
    }

    boolean mayManage(PlayerRef playerRef) {
        // With requireOp off, any player may run set, remove and give. Reload always requires OP.
        return !config.requireOp || isOp(playerRef);
    }

    int placedImages() {
        Set<String> groups = new HashSet<>();
        // One image counts once, because its cells share a groupId.
        for (CanvasBlock b : blocks) groups.add(b.groupId);
        return groups.size();
    }

    int distinctTiles() {
        synchronized (poolLock) {
            // The number of slots in use equals the number of distinct hashes mapped, since each
            // hash holds exactly one slot.
            return hashToSlot.size();
        }
    }

    // ============================================================
    // BREAK SYSTEM - removing one canvas block removes the whole image
    // ============================================================

    public class CanvasBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        @SuppressWarnings("unchecked")
        public CanvasBreakBlockSystem() {
            super(BreakBlockEvent.class);
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            if (event.getBlockType() == null) return;

            // Only slot blocks trigger the group cleanup. Blank Canvas blocks and all other blocks
            // break normally.
            int slot = getSlotFromBlockId(event.getBlockType().getId());
            if (slot < 0) return;

            Vector3i breakPos = event.getTargetBlock();
            World world = store.getExternalData().getWorld();
            if (world == null) return;

            CanvasBlock clicked = getBlockAt(world.getName(), breakPos.x(), breakPos.y(), breakPos.z());
            // A slot block with no stored record, for example one placed some other way, just
            // breaks without further action.
            if (clicked == null) return;

            String groupId = clicked.groupId;
            List<CanvasBlock> allBlocks = getBlocksByGroup(groupId);

            // Clear all other blocks of the image after the event.
            for (CanvasBlock other : allBlocks) {
                // The broken block is skipped because the break itself removes it.
                if (other.blockX == breakPos.x() && other.blockY == breakPos.y() && other.blockZ == breakPos.z()) {
                    continue;
                }
                // Each clear is queued on the world thread so it runs after this event is
                // processed rather than inside it.
                world.execute(() -> FenmenexCanvas.this.setBlockAt(world, other.blockX, other.blockY, other.blockZ, "Empty"));
            }

            // The records and slot references are dropped right away, before the queued clears
            // run.
            removeGroupData(groupId);

            // Only a breaking entity that is a player gets the feedback message.
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef != null) {
                playerRef.sendMessage(Message.raw("Canvas removed (" + allBlocks.size() + " block(s))."));
            }
        }
    }

    // ============================================================
    // COMMANDS
    // ============================================================

    public static class CanvasCommand extends CommandBase {
        public CanvasCommand(FenmenexCanvas plugin) {
            super("canvas", "URL/local images on a fixed global block pool");
            // Each subcommand holds the plugin instance, because these nested command classes are
            // static.
            this.addSubCommand(new SetCommand(plugin));
            this.addSubCommand(new RemoveCommand(plugin));
            this.addSubCommand(new ListCommand(plugin));
            this.addSubCommand(new InfoCommand(plugin));
            this.addSubCommand(new GiveCommand(plugin));
            this.addSubCommand(new ReloadCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            // Running /canvas with no subcommand prints this usage line.
            ctx.sendMessage(Message.raw("Usage: /canvas give | set <url|file> | remove | list | info | reload"));
        }
    }

    public static class SetCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;
        private final RequiredArg<String> urlArg;

        public SetCommand(FenmenexCanvas plugin) {
            super("set", "Fill the Canvas blocks you're looking at with an image");
            this.plugin = plugin;
            this.urlArg = this.withRequiredArg("image", "Image URL (http/https) or a filename in the images/ folder", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.mayManage(playerRef)) {
                ctx.sendMessage(Message.raw("No permission."));
                return;
            }

            String source;
            try {
                source = this.urlArg.get(ctx);
            } catch (Exception e) {
                ctx.sendMessage(Message.raw("Usage: /canvas set <url-or-filename>"));
                return;
            }

            UUID playerUuid = playerRef.getUuid();
            long now = System.currentTimeMillis();

            Long lastUse = plugin.rateLimits.get(playerUuid);
            // Refuses the command when less than 5000 ms have passed since the last accepted set.
            if (lastUse != null && now - lastUse < RATE_LIMIT_MS) {
                ctx.sendMessage(Message.raw("Please wait a few seconds."));
                return;
            }

            Vector3i blockPos = TargetUtil.getTargetBlock(ref, MAX_RAYCAST_DISTANCE, store);
            if (blockPos == null) {
                ctx.sendMessage(Message.raw("Look at a Canvas block!"));
                return;
            }

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) return;

            // The player position decides which face and direction the grid uses.
            CanvasGrid grid = plugin.detectCanvasGrid(world, blockPos, transform.getPosition());
            if (grid == null) {
                ctx.sendMessage(Message.raw("Look at Canvas blocks arranged in a rectangle (max " + MAX_GRID + "x" + MAX_GRID + ")."));
                return;
            }

            // The cooldown is recorded only once a valid rectangle is found, so failed aiming does
            // not start it. A load that fails later still counts.
            plugin.rateLimits.put(playerUuid, now);
            ctx.sendMessage(Message.raw("Loading image..."));

            // The continuation runs on the loader's thread. Slot allocation happens there, and
            // block changes are handed to the world thread.
            plugin.loadImage(source, grid.width, grid.height).thenAccept(result -> {
                // Tile list in row-major order (matches positions), as final for the lambdas below.
                final List<Vector3i> cellPositions = new ArrayList<>();
                final List<String> cellHashes = new ArrayList<>();
                // Pairs image tiles with canvas cells. Positions are indexed with the canvas
                // width, hashes with the image width. On a 5-wide canvas with a 4x3 image, row 1,
                // column 2 takes position 7 and hash 6, so the picture fills the top-left part.
                for (int row = 0; row < result.gridHeight; row++) {
                    for (int col = 0; col < result.gridWidth; col++) {
                        cellPositions.add(grid.positions.get(row * grid.width + col));
                        cellHashes.add(result.tileHashes.get(row * result.gridWidth + col));
                    }
                }

                // Checks up front that every distinct new hash fits in the free slots, before any
                // slot is allocated.
                int neededNew = plugin.newDistinctCount(cellHashes);
                if (neededNew > plugin.freeSlotCount()) {
                    playerRef.sendMessage(Message.raw(
                            "Pool full: image needs " + neededNew + " new slot(s), only "
                                    + plugin.freeSlotCount() + " of " + plugin.config.poolSize + " free. Remove some canvases."));
                    return;
                }

                // Allocate a slot per cell on this (async) thread; dedup'd hashes share one slot.
                final int[] cellSlots = new int[cellPositions.size()];
                // Repeated hashes get the same slot back from ensureSlot, so they take one slot
                // however often they appear.
                for (int i = 0; i < cellHashes.size(); i++) {
                    int slot = plugin.ensureSlot(cellHashes.get(i));
                    if (slot < 0) {
                        playerRef.sendMessage(Message.raw("Pool full while allocating."));
                        return;
                    }
                    cellSlots[i] = slot;
                }

                // Tells connected clients to rebuild their common assets so the slot textures
                // registered during allocation get loaded.
                Universe.get().broadcastPacketNoCache(new RequestCommonAssetsRebuild());

                final String groupId = UUID.randomUUID().toString();

                // Block changes and record updates run on the world thread, which keeps them off
                // the loader thread.
                world.execute(() -> {
                    try {
                        for (int i = 0; i < cellPositions.size(); i++) {
                            Vector3i pos = cellPositions.get(i);
                            // Replaces the Canvas block with the slot block, using the grid's
                            // rotation. The result of setBlockAt is not checked.
                            plugin.setBlockAt(world, pos.x(), pos.y(), pos.z(),
                                    slotBlockId(cellSlots[i]), grid.rotation);

                            CanvasBlock block = new CanvasBlock();
                            block.id = UUID.randomUUID().toString();
                            block.groupId = groupId;
                            block.ownerUuid = playerUuid.toString();
                            block.ownerName = playerRef.getUsername();
                            block.worldName = world.getName();
                            block.blockX = pos.x();
                            block.blockY = pos.y();
                            block.blockZ = pos.z();
                            block.slotNumber = cellSlots[i];
                            block.imageUrl = source;
                            block.textureHash = cellHashes.get(i);
                            block.createdAt = System.currentTimeMillis();

                            plugin.blocks.add(block);
                            // Adds one reference per placed cell. Later removal releases the same
                            // number.
                            plugin.retainBlock(cellHashes.get(i));
                        }

                        // Marks the records for the next periodic save.
                        plugin.dirty = true;
                        playerRef.sendMessage(Message.raw("Image placed! " + result.gridWidth + "x"
                                + result.gridHeight + "  (images: " + plugin.placedImages()
                                + ", distinct tiles: " + plugin.distinctTiles() + "/" + plugin.config.poolSize + ")"));
                    } catch (Exception e) {
                        playerRef.sendMessage(Message.raw("Error placing: " + e.getMessage()));
                    }
                });
            }).exceptionally(e -> {
                // Prefers the wrapped cause, which carries the message from loadImage, download,
                // decode or ffmpeg.
                playerRef.sendMessage(Message.raw("Failed: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage())));
                return null;
            });
        }
    }

    public static class RemoveCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;

        public RemoveCommand(FenmenexCanvas plugin) {
            super("remove", "Remove the canvas you're looking at");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.mayManage(playerRef)) {
                ctx.sendMessage(Message.raw("No permission."));
                return;
            }

            Vector3i blockPos = TargetUtil.getTargetBlock(ref, MAX_RAYCAST_DISTANCE, store);
            if (blockPos == null) {
                ctx.sendMessage(Message.raw("Look at a canvas to remove it!"));
                return;
            }

            // The looked-at block must be a slot block, so blank Canvas blocks are reported as not
            // a canvas.
            int slot = getSlotFromBlockId(plugin.blockIdAt(world, blockPos.x(), blockPos.y(), blockPos.z()));
            if (slot < 0) {
                ctx.sendMessage(Message.raw("That's not a canvas block."));
                return;
            }

            CanvasBlock clicked = plugin.getBlockAt(world.getName(), blockPos.x(), blockPos.y(), blockPos.z());
            if (clicked == null) {
                ctx.sendMessage(Message.raw("No canvas data here."));
                return;
            }

            String groupId = clicked.groupId;
            List<CanvasBlock> allBlocks = plugin.getBlocksByGroup(groupId);

            // All cells, including the looked-at one, are cleared to Empty on the world thread
            // before the records and slots are released.
            world.execute(() -> {
                for (CanvasBlock b : allBlocks) {
                    plugin.setBlockAt(world, b.blockX, b.blockY, b.blockZ, "Empty");
                }
                plugin.removeGroupData(groupId);
                playerRef.sendMessage(Message.raw("Canvas removed (" + allBlocks.size() + " block(s))."));
            });
        }
    }

    public static class ListCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;

        public ListCommand(FenmenexCanvas plugin) {
            super("list", "List placed canvases");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The LinkedHashMap keeps groups in the order their first block appears in the list,
            // which is placement order.
            Map<String, List<CanvasBlock>> groups = new LinkedHashMap<>();
            for (CanvasBlock block : plugin.blocks) {
                groups.computeIfAbsent(block.groupId, k -> new ArrayList<>()).add(block);
            }

            if (groups.isEmpty()) {
                ctx.sendMessage(Message.raw("No canvases. Pool size " + plugin.config.poolSize + "."));
                return;
            }

            ctx.sendMessage(Message.raw("=== Canvases: " + groups.size() + " images, "
                    + plugin.distinctTiles() + "/" + plugin.config.poolSize + " slots used ==="));
            int count = 1;
            for (List<CanvasBlock> imageBlocks : groups.values()) {
                CanvasBlock first = imageBlocks.get(0);
                // Sources longer than 30 characters are cut to 30 characters followed by "...". A
                // null source is printed as-is.
                String shortUrl = first.imageUrl != null && first.imageUrl.length() > 30
                        ? first.imageUrl.substring(0, 30) + "..." : first.imageUrl;
                ctx.sendMessage(Message.raw("  " + (count++) + ". " + shortUrl + " ("
                        + imageBlocks.size() + " blk) by " + first.ownerName
                        + " @ " + first.blockX + "," + first.blockY + "," + first.blockZ));
                // count is incremented after each line, so at most 20 images are printed, followed
                // by an ellipsis.
                if (count > 20) {
                    ctx.sendMessage(Message.raw("  ..."));
                    break;
                }
            }
        }
    }

    public static class InfoCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;

        public InfoCommand(FenmenexCanvas plugin) {
            super("info", "Info about the canvas you're looking at");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Vector3i blockPos = TargetUtil.getTargetBlock(ref, MAX_RAYCAST_DISTANCE, store);
            if (blockPos == null) {
                ctx.sendMessage(Message.raw("Look at a canvas!"));
                return;
            }

            // Requires a stored record at the exact looked-at position. No permission is needed.
            CanvasBlock block = plugin.getBlockAt(world.getName(), blockPos.x(), blockPos.y(), blockPos.z());
            if (block == null) {
                ctx.sendMessage(Message.raw("Not a placed canvas."));
                return;
            }

            ctx.sendMessage(Message.raw("--- Canvas ---"));
            ctx.sendMessage(Message.raw("Owner: " + block.ownerName));
            ctx.sendMessage(Message.raw("URL: " + block.imageUrl));
            // Cells with equal tiles report the same slot number.
            ctx.sendMessage(Message.raw("This block uses pool slot: " + block.slotNumber));
            ctx.sendMessage(Message.raw("Server: " + plugin.placedImages() + " images, "
                    + plugin.distinctTiles() + "/" + plugin.config.poolSize + " slots used"));
        }
    }

    public static class GiveCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;

        public GiveCommand(FenmenexCanvas plugin) {
            super("give", "Get a stack of Canvas blocks");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!plugin.mayManage(playerRef)) {
                ctx.sendMessage(Message.raw("No permission."));
                return;
            }

            // The inventory is changed on the world thread. ctx is used from inside that task to
            // report the result.
            world.execute(() -> {
                try {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player == null) {
                        ctx.sendMessage(Message.raw("Player not found."));
                        return;
                    }
                    int amount = 64;
                    ItemStack item = new ItemStack(CANVAS_BLOCK_ID, amount, null);
                    // Whatever does not fit in the inventory is dropped as an item at the player.
                    ItemStack remainder = Player.giveItem(item, ref, store).getRemainder();
                    if (remainder != null && !remainder.isEmpty()) {
                        ItemUtils.dropItem(ref, remainder, store);
                    }
                    ctx.sendMessage(Message.raw("Gave " + amount
                            + "x Canvas. Build a rectangle on a wall, look at it, then /canvas set <url|file>."));
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Error: " + e.getMessage()));
                }
            });
        }
    }

    public static class ReloadCommand extends AbstractPlayerCommand {
        private final FenmenexCanvas plugin;

        public ReloadCommand(FenmenexCanvas plugin) {
            super("reload", "Reload config");
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Uses isOp directly, so reload stays OP-only even when requireOp is false.
            if (!plugin.isOp(playerRef)) {
                ctx.sendMessage(Message.raw("OP only."));
                return;
            }
            // Only the config is reloaded. The pool maps and free slots are built by initPool
            // during setup and keep their old size here.
            plugin.loadConfig();
            ctx.sendMessage(Message.raw("Config reloaded. poolSize=" + plugin.config.poolSize
                    + " (fixed by pack), requireOp=" + plugin.config.requireOp));
        }
    }

    // ============================================================
    // UTIL
    // ============================================================

    private void log(String message) {
        // Intentionally silent.
    }

    /** Places a block by type key with the given rotation index. */
    static boolean setBlockRotated(WorldChunk chunkAccessor, int x, int y, int z, String blockTypeKey, int rotationIndex) {
        // An unknown key returns false before any change is made.
        BlockType blockType = BlockType.getAssetMap().getAsset(blockTypeKey);
        if (blockType == null) return false;
        int blockId = BlockType.getAssetMap().getIndex(blockTypeKey);
        // Integer.MIN_VALUE is treated as the lookup's not-found index, and the block is left
        // untouched.
        if (blockId == Integer.MIN_VALUE) return false;
        return chunkAccessor.setBlock(x, y, z, blockId, blockType, rotationIndex, 0, 0);
    }
}
