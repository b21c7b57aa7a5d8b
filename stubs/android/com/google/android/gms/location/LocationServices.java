/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs the Play
 * services runtime that Robolectric lacks. It answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
