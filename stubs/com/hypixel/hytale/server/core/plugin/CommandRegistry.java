// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The commands a plugin registered, by name. */
public class CommandRegistry {
    private final Map<String, CommandBase> commands = new HashMap<>();

    public void registerCommand(@Nonnull CommandBase command) {
        commands.put(command.getName(), command);
    }

    @Nullable
    public CommandBase getCommand(@Nonnull String name) {
        return commands.get(name);
    }
}
