// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/** The permissions granted to each player; nobody has any until granted. The newest made is the server's. */
public class PermissionsModule {
    private static PermissionsModule instance = new PermissionsModule();
    private final Map<UUID, Set<String>> permissions = new HashMap<>();

    public PermissionsModule() {
        instance = this;
    }

    @Nonnull
    public static PermissionsModule get() {
        return instance;
    }

    public void addPermission(@Nonnull UUID uuid, @Nonnull String permission) {
        permissions.computeIfAbsent(uuid, u -> new HashSet<>()).add(permission);
    }

    public boolean hasPermission(@Nonnull UUID uuid, @Nonnull String permission) {
        return permissions.getOrDefault(uuid, Set.of()).contains(permission);
    }
}
