/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location): the served
 * client needs the Google Play services app, which these machines lack.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The newest location of the result, or null for none.
     */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
