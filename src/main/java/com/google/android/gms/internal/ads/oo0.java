/*
 * One-shot builder: a() wraps the collected HashMap in an unmodifiable view for a qo0 and then
 * drops the map, so a second call throws IllegalStateException.
 */
package com.google.android.gms.internal.ads;

import java.util.Collections;
import java.util.HashMap;

public final class oo0 {
    private HashMap a = new HashMap();

    public final qo0 a() {
        if (this.a == null) {
            throw new IllegalStateException("cannot call build() twice");
        }
        qo0 result = new qo0(Collections.unmodifiableMap(this.a), null);

        this.a = null;
        return result;
    }
}
