// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/** A command: its name, description, sub commands and required arguments. */
public abstract class CommandBase {
    private final String name;
    private final String description;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected CommandBase(@Nonnull String name, @Nonnull String description) {
        this.name = name;
        this.description = description;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    protected void addSubCommand(@Nonnull CommandBase command) {
        subCommands.put(command.getName(), command);
    }

    @Nonnull
    protected <T> RequiredArg<T> withRequiredArg(@Nonnull String argName, @Nonnull String argDescription,
                                                 @Nonnull Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, requiredArgs.size(), type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void executeSync(@Nonnull CommandContext ctx);

    /** Host's part: runs the sub command the first word names, else this command with the words. */
    public void run(@Nonnull Ref<EntityStore> sender, @Nonnull Store<EntityStore> store, @Nonnull List<String> words) {
        CommandBase sub = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (sub != null) sub.run(sender, store, words.subList(1, words.size()));
        else executeSync(new CommandContext(sender, store, words));
    }
}
