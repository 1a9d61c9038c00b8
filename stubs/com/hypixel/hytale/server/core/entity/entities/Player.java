// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player's entity: a small inventory of a few slots. */
public class Player {
    private static final ComponentType<EntityStore, Player> COMPONENT_TYPE = new ComponentType<>();
    private final ItemStack[] slots = new ItemStack[4];

    @Nonnull
    public static ComponentType<EntityStore, Player> getComponentType() {
        return COMPONENT_TYPE;
    }

    /** Puts the stack into the first empty slot; else the whole stack is the remainder. */
    @Nonnull
    public static ItemStackTransaction giveItem(@Nonnull ItemStack stack, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        ItemStack[] slots = store.getComponent(ref, COMPONENT_TYPE).slots;
        // Never merges into a stack of the same id here, unlike the server's inventory, which tops
        // up matching stacks.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = stack;
                return new ItemStackTransaction(null);
            }
        }
        return new ItemStackTransaction(stack);
    }

    /** Host's part: takes one item from the first slot that has one; its id, or null when there is none. */
    @Nullable
    public String takeOne() {
        for (int i = 0; i < slots.length; i++) {
            ItemStack stack = slots[i];
            if (stack == null) continue;
            slots[i] = stack.getQuantity() > 1 ? new ItemStack(stack.getItemId(), stack.getQuantity() - 1, null) : null;
            return stack.getItemId();
        }
        return null;
    }
}
