/*
 * Stand-in for Google Play services location (com.google.android.gms:play-services-location), which needs the Play
 * services runtime that Robolectric lacks. It answers from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    LocationResult(Location location) {
        this.locations = Collections.singletonList(location);
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
