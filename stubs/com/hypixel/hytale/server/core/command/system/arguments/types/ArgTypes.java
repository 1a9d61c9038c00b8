// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** How a typed word becomes an argument's value. */
public class ArgTypes {
    public static final Function<String, String> STRING = word -> word;
}
