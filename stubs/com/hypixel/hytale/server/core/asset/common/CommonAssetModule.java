// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.server.core.asset.common.asset.FileCommonAsset;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The assets the clients load, by pack and name; the newest made is the server's. */
public class CommonAssetModule {
    private static CommonAssetModule instance = new CommonAssetModule();
    private final Map<String, FileCommonAsset> assets = new HashMap<>();

    public CommonAssetModule() {
        instance = this;
    }

    @Nonnull
    public static CommonAssetModule get() {
        return instance;
    }

    public void addCommonAsset(@Nonnull String pack, @Nonnull FileCommonAsset asset) {
        assets.put(pack + ":" + asset.getName(), asset);
        System.out.println("asset " + pack + " " + asset.getName() + " (" + asset.getData().length + " bytes)");
    }
}
