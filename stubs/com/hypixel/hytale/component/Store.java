// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The components of each entity, and the external data the store belongs to. */
public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> components = new HashMap<>();

    public Store(@Nonnull ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public <T> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        components.computeIfAbsent(ref, r -> new HashMap<>()).put(type, component);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return (T) components.getOrDefault(ref, Map.of()).get(type);
    }

    @Nonnull
    public ECS_TYPE getExternalData() {
        return externalData;
    }
}
