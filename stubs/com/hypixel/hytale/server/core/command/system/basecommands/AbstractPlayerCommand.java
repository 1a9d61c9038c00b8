// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** A command that a player types: execute gets that player and the world it is in. */
public abstract class AbstractPlayerCommand extends CommandBase {

    protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    @Override
    protected void executeSync(@Nonnull CommandContext ctx) {
        Store<EntityStore> store = ctx.getStore();
        PlayerRef playerRef = store.getComponent(ctx.getSender(), PlayerRef.getComponentType());
        execute(ctx, store, ctx.getSender(), playerRef, store.getExternalData().getWorld());
    }

    protected abstract void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world);
}
