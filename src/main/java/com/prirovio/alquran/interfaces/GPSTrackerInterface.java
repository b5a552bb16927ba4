/*
 * A one-method callback that receives an updated android Location.
 */
package com.prirovio.alquran.interfaces;

public interface GPSTrackerInterface {
    void onGPSTrackerLocationChanged(android.location.Location location);
}
