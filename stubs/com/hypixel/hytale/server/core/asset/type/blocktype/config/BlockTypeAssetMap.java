// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The block types by key, each with the index it was added at. */
public class BlockTypeAssetMap {
    private final Map<String, BlockType> types = new HashMap<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    public void add(@Nonnull BlockType type) {
        indexes.putIfAbsent(type.getId(), indexes.size());
        types.put(type.getId(), type);
    }

    @Nullable
    public BlockType getAsset(@Nonnull String key) {
        return types.get(key);
    }

    /** The index of the key, or Integer.MIN_VALUE when it is unknown. */
    public int getIndex(@Nonnull String key) {
        return indexes.getOrDefault(key, Integer.MIN_VALUE);
    }
}
