// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A number of items of one id. */
public class ItemStack {
    private final String itemId;
    private final int quantity;

    /**
     * The metadata is ignored here; the server's ItemStack keeps it.
     */
    public ItemStack(@Nonnull String itemId, int quantity, @Nullable Object metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    @Nonnull
    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }
}
