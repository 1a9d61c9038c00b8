// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.universe;

import javax.annotation.Nonnull;

/** All players of the server; a broadcast packet is printed. */
public class Universe {
    private static final Universe INSTANCE = new Universe();

    @Nonnull
    public static Universe get() {
        return INSTANCE;
    }

    public void broadcastPacketNoCache(@Nonnull Object packet) {
        System.out.println("packet " + packet.getClass().getSimpleName());
    }
}
