// Stand-in for the ad service's initialiser (ads can't be had here): there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
