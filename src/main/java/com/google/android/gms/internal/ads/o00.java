/*
 * Provider that builds an S10 from a dZ taken from the first provider, a ScheduledExecutorService
 * from the second, and a timeout read from the Re.wb flag.
 */
package com.google.android.gms.internal.ads;

import config.FlagStore;

import java.util.concurrent.ScheduledExecutorService;

public final class o00 implements Lx0 {
    private final by0 a;
    private final by0 b;

    public o00(by0 sourceProvider, by0 executorProvider) {
        this.a = sourceProvider;
        this.b = executorProvider;
    }

    @Override
    public final Object b() {
        // The first provider must be an iZ, or this cast throws.
        dZ delegate = ((iZ) this.a).b();
        ScheduledExecutorService service = (ScheduledExecutorService) this.b.b();
        long timeout = ((Integer) FlagStore.getInstance().getValue(Re.wb)).intValue();

        return new S10(delegate, timeout, service);
    }
}
