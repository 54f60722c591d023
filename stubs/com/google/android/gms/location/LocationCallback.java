/*
 * Stand-in for Google Play services' location API (com.google.android.gms.location): the served
 * client needs the Google Play services app, which these machines lack.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
