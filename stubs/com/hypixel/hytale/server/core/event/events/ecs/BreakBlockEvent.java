// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/** An entity breaks the block at a position. */
public class BreakBlockEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;

    public BreakBlockEvent(@Nonnull Vector3i targetBlock, @Nullable BlockType blockType) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    @Nullable
    public BlockType getBlockType() {
        return blockType;
    }

    @Nonnull
    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
