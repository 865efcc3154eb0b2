/*
 * Holds its mI target only weakly, so each a(...) call invokes a() on the object from mI.C only
 * while the target has not been garbage collected.
 */
package com.google.android.gms.internal.ads;

import java.lang.ref.WeakReference;
import java.util.Map;

final class lI implements ui {
    private final WeakReference a;

    lI(mI target, kI marker) {
        this.a = new WeakReference(target);
    }

    @Override // com.google.android.gms.internal.ads.ui
    public final void a(Object obj, Map map) {
        mI target = (mI) this.a.get();
        if (target != null) {
            mI.C(target).a();
        }
    }
}
