/*
 * When a db update arrives with j set, records Boolean.TRUE under the stored key through LI.U and
 * then calls LI's j with three values read from LI.R plus true.
 */
package com.google.android.gms.internal.ads;

import config.FlagStore;

final class II implements eb {
    final String e;
    final LI q;

    II(LI cache, String key) {
        this.e = key;
        this.q = cache;
    }

    @Override // com.google.android.gms.internal.ads.eb
    public final void x0(db update) {
        // With the Re.z1 flag on, the same steps run while holding this instance's lock and are
        // skipped when LI.R yields null.
        if (((Boolean) FlagStore.getInstance().getValue(Re.z1)).booleanValue()) {
            synchronized (this) {
                if (update.j) {
                    if (LI.R(this.q) == null) {
                        return;
                    }
                    LI.U(this.q).put(this.e, Boolean.TRUE);
                    this.q.j(LI.R(this.q).e(), LI.R(this.q).l(), LI.R(this.q).n(), true);
                }
            }
        } else if (update.j) {
            LI.U(this.q).put(this.e, Boolean.TRUE);
            this.q.j(LI.R(this.q).e(), LI.R(this.q).l(), LI.R(this.q).n(), true);
        }
    }
}
