// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.protocol.packets.setup;

/** Tells the clients to rebuild their common assets. */
public class RequestCommonAssetsRebuild {
}
