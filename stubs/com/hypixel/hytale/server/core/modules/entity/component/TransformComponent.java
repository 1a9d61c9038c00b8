// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Where an entity stands. */
public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> COMPONENT_TYPE = new ComponentType<>();
    private final Vector3d position;

    public TransformComponent(@Nonnull Vector3d position) {
        this.position = position;
    }

    @Nonnull
    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    @Nonnull
    public Vector3d getPosition() {
        return position;
    }
}
