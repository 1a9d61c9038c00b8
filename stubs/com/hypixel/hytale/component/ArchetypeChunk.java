// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Entities of one store, by index. */
public class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Ref<ECS_TYPE>> refs;

    public ArchetypeChunk(@Nonnull Store<ECS_TYPE> store, @Nonnull List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.refs = refs;
    }

    @Nullable
    public <T> T getComponent(int index, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }
}
