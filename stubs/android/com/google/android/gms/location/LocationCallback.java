/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs the Play
 * services runtime that Robolectric lacks. It answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
