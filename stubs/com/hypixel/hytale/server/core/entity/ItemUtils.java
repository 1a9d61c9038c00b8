// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class ItemUtils {

    /** Leaves the stack on the ground at the entity (printed). */
    public static void dropItem(@Nonnull Ref<EntityStore> ref, @Nonnull ItemStack stack, @Nonnull Store<EntityStore> store) {
        // Only prints here; the server spawns a dropped item entity at the entity.
        System.out.println("dropped " + stack.getQuantity() + "x " + stack.getItemId());
    }
}
