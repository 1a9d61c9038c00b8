// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/** The entities of one world. */
public class EntityStore {
    private final World world;

    public EntityStore(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World getWorld() {
        return world;
    }
}
