// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

import javax.annotation.Nonnull;

/** An argument that must be typed, at its place among the command's words. */
public class RequiredArg<T> {
    private final String name;
    private final int position;
    private final Function<String, T> type;

    public RequiredArg(@Nonnull String name, int position, @Nonnull Function<String, T> type) {
        this.name = name;
        this.position = position;
        this.type = type;
    }

    @Nonnull
    public T get(@Nonnull CommandContext ctx) {
        if (position >= ctx.getWords().size()) throw new IllegalArgumentException("Missing argument: " + name);
        return type.apply(ctx.getWords().get(position));
    }
}
