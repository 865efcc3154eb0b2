/*
 * Binder interface exposing a RemoteObject getter d and a boolean query e.
 */
package com.google.android.gms.internal.ads;

import android.os.IInterface;

import remote.RemoteObject;

public interface ll extends IInterface {
    RemoteObject d();

    boolean e();
}
