/*
 * Builds five-byte zt0 values: a marker byte (0 in a, 1 in b) followed by the size as a big-endian
 * int, e.g. b(16) gives 01 00 00 00 10.
 */
package com.google.android.gms.internal.ads;

import java.nio.ByteBuffer;

public abstract class Oo0 {
    public static final zt0 a = zt0.b(new byte[0]);

    public static final zt0 a(int size) {
        return zt0.b(ByteBuffer.allocate(5).put((byte) 0).putInt(size).array());
    }

    public static final zt0 b(int size) {
        return zt0.b(ByteBuffer.allocate(5).put((byte) 1).putInt(size).array());
    }
}
