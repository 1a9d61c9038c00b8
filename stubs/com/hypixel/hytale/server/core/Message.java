// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core;

import javax.annotation.Nonnull;

/** A chat message: plain text. */
public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    @Nonnull
    public static Message raw(@Nonnull String text) {
        return new Message(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
