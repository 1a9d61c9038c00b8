// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Handles the events of one class that happen to an entity. */
public abstract class EntityEventSystem<ECS_TYPE, EventType> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(@Nonnull Class<EventType> eventType) {
        this.eventType = eventType;
    }

    @Nullable
    public abstract Query<ECS_TYPE> getQuery();

    @Nonnull
    public abstract Set<Dependency<ECS_TYPE>> getDependencies();

    public abstract void handle(int index, @Nonnull ArchetypeChunk<ECS_TYPE> chunk, @Nonnull Store<ECS_TYPE> store,
                                @Nonnull CommandBuffer<ECS_TYPE> commandBuffer, @Nonnull EventType event);

    /** Host's part: hands the event to handle when it is of this system's class. */
    public void dispatch(int index, @Nonnull ArchetypeChunk<ECS_TYPE> chunk, @Nonnull Store<ECS_TYPE> store, @Nonnull Object event) {
        if (eventType.isInstance(event)) handle(index, chunk, store, new CommandBuffer<>(), eventType.cast(event));
    }
}
