// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class TargetUtil {
    /** Host's part: the block an entity looks at is kept on the entity under this type. */
    public static final ComponentType<EntityStore, Vector3i> LOOK_TARGET = new ComponentType<>();

    /** The block the entity looks at when it lies within maxDistance of the entity and is not Empty, else null. */
    @Nullable
    public static Vector3i getTargetBlock(@Nonnull Ref<EntityStore> ref, double maxDistance, @Nonnull Store<EntityStore> store) {
        // Reads a stored look target here; the server's TargetUtil casts a ray from the entity's
        // view.
        Vector3i target = store.getComponent(ref, LOOK_TARGET);
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (target == null || transform == null) return null;
        Vector3d center = new Vector3d(target.x() + 0.5, target.y() + 0.5, target.z() + 0.5);
        if (transform.getPosition().distance(center) > maxDistance) return null;
        WorldChunk chunk = store.getExternalData().getWorld().getChunkIfLoaded(ChunkUtil.indexChunkFromBlock(target.x(), target.z()));
        BlockType type = chunk == null ? null : chunk.getBlockType(target.x(), target.y(), target.z());
        return type == null || "Empty".equals(type.getId()) ? null : new Vector3i(target);
    }
}
