// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.plugin;

import javax.annotation.Nonnull;

/** A plugin: the server creates it with an init, then calls setup, start and shutdown. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    @Nonnull
    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    @Nonnull
    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
