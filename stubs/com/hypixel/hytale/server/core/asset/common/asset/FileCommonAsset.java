// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.asset.common.asset;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** An asset sent to the clients: its name in the pack and its bytes, read from the file at path. */
public class FileCommonAsset {
    private final String name;
    private final byte[] data;

    public FileCommonAsset(@Nonnull Path path, @Nonnull String name, @Nonnull byte[] data) {
        this.name = name;
        this.data = data;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public byte[] getData() {
        return data;
    }
}
