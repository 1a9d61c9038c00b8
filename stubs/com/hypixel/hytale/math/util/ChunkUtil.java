// Plain stand-in for the Hytale server API, not the real server (see README).
package com.hypixel.hytale.math.util;

public class ChunkUtil {
    private static final int SIZE_BITS = 5; // a chunk is a column of 32x32 blocks

    /** The index of the chunk column that holds block (x, z): its two chunk coordinates in one long. */
    public static long indexChunkFromBlock(int x, int z) {
        return ((long) (x >> SIZE_BITS) << 32) | ((z >> SIZE_BITS) & 0xFFFFFFFFL);
    }
}
