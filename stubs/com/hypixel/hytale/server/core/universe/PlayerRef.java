// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

/** A connected player: messages sent to it are printed. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>();
    private final UUID uuid;
    private final String username;

    public PlayerRef(@Nonnull UUID uuid, @Nonnull String username) {
        this.uuid = uuid;
        this.username = username;
    }

    @Nonnull
    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    @Nonnull
    public UUID getUuid() {
        return uuid;
    }

    @Nonnull
    public String getUsername() {
        return username;
    }

    public void sendMessage(@Nonnull Message message) {
        System.out.println(message);
    }
}
