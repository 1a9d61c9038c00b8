// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** The blocks of one chunk column: type and rotation at each position (world coordinates). */
public class WorldChunk {
    private final Map<Vector3i, BlockType> types = new HashMap<>();
    private final Map<Vector3i, Integer> rotations = new HashMap<>();

    @Nullable
    public BlockType getBlockType(int x, int y, int z) {
        return types.get(new Vector3i(x, y, z));
    }

    /** Host's part: the rotation index of the block, 0 where none was set. */
    public int getRotationIndex(int x, int y, int z) {
        return rotations.getOrDefault(new Vector3i(x, y, z), 0);
    }

    public boolean setBlock(int x, int y, int z, @Nonnull String blockTypeKey) {
        BlockType type = BlockType.getAssetMap().getAsset(blockTypeKey);
        if (type == null) return false;
        return setBlock(x, y, z, BlockType.getAssetMap().getIndex(blockTypeKey), type, 0, 0, 0);
    }

    public boolean setBlock(int x, int y, int z, int id, @Nonnull BlockType blockType, int rotation, int filler, int settings) {
        if (BlockType.getAssetMap().getAsset(blockType.getId()) == null) return false;
        types.put(new Vector3i(x, y, z), blockType);
        rotations.put(new Vector3i(x, y, z), rotation);
        return true;
    }
}
