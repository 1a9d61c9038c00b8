// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.plugin;

/** What the server hands a plugin it creates. */
public class JavaPluginInit {
}
