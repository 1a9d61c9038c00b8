// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.inventory;

import javax.annotation.Nullable;

/** What came of giving a stack: the part that did not fit, or null. */
public class ItemStackTransaction {
    private final ItemStack remainder;

    public ItemStackTransaction(@Nullable ItemStack remainder) {
        this.remainder = remainder;
    }

    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }
}
