// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** The entity systems a plugin registered. */
public class EntityStoreRegistry {
    private final List<EntityEventSystem<EntityStore, ?>> systems = new ArrayList<>();

    public void registerSystem(@Nonnull EntityEventSystem<EntityStore, ?> system) {
        systems.add(system);
    }

    @Nonnull
    public List<EntityEventSystem<EntityStore, ?>> getSystems() {
        return systems;
    }
}
