// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A world in memory: its chunks by chunk index. */
public class World {
    private final String name;
    private final Map<Long, WorldChunk> chunks = new HashMap<>();

    public World(@Nonnull String name) {
        this.name = name;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nullable
    public WorldChunk getChunkIfLoaded(long index) {
        return chunks.get(index);
    }

    /** Host's part: the chunk at the index, made when it is not there yet. */
    @Nonnull
    public WorldChunk getChunk(long index) {
        return chunks.computeIfAbsent(index, i -> new WorldChunk());
    }

    /**
     * Runs at once on the calling thread here; the server's World queues it for its world thread.
     */
    public void execute(@Nonnull Runnable task) {
        task.run();
    }
}
