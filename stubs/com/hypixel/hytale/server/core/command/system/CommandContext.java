// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/** One typed command: the player who typed it and the words after the command's name. */
public class CommandContext {
    private final Ref<EntityStore> sender;
    private final Store<EntityStore> store;
    private final List<String> words;

    public CommandContext(@Nonnull Ref<EntityStore> sender, @Nonnull Store<EntityStore> store, @Nonnull List<String> words) {
        this.sender = sender;
        this.store = store;
        this.words = words;
    }

    @Nonnull
    public Ref<EntityStore> getSender() {
        return sender;
    }

    @Nonnull
    public Store<EntityStore> getStore() {
        return store;
    }

    @Nonnull
    public List<String> getWords() {
        return words;
    }

    public void sendMessage(@Nonnull Message message) {
        System.out.println(message);
    }
}
