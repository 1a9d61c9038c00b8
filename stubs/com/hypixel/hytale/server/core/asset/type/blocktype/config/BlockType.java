// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

/** A kind of block, known by its id in the block type asset map. */
public class BlockType {
    private static BlockTypeAssetMap assetMap = new BlockTypeAssetMap();
    private final String id;

    public BlockType(@Nonnull String id) {
        this.id = id;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public static BlockTypeAssetMap getAssetMap() {
        return assetMap;
    }

    /** Host's part: each start loads its block types into a new map. */
    public static void setAssetMap(@Nonnull BlockTypeAssetMap map) {
        assetMap = map;
    }
}
