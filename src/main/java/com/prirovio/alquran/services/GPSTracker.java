/*
 * Looks up the device location as soon as it is built and keeps listening for changes, passing
 * each new fix to the given listener. It is built directly with a Context and a listener, and
 * binding is not supported. getLocation reads provider states, registers this object for updates
 * and seeds lastLocation from a cached fix. After that, onLocationChanged replaces lastLocation as
 * fixes arrive. Call stopUsingGPS to unregister.
 */
package com.prirovio.alquran.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.prirovio.alquran.interfaces.GPSTrackerInterface;

public class GPSTracker extends Service implements LocationListener {
    /**
     * Shared by getLocation and onLocationChanged; stays null when no fix is cached and none has
     * arrived yet.
     */
    Location lastLocation;
    protected LocationManager locationManager;
    private final Context context;
    private final GPSTrackerInterface listener;
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    boolean canGetLocation = false;
    /**
     * Set only inside getLocation from a cached fix; onLocationChanged does not change them.
     */
    double latitude = 0.0D;
    double longitude = 0.0D;

    public GPSTracker(Context context, GPSTrackerInterface listener) {
        this.context = context;
        this.listener = listener;
        getLocation();
    }

    public boolean isCanGetLocation() {
        return this.canGetLocation;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public Location getLocation() {
        try {
            // Zero is PackageManager.PERMISSION_GRANTED; without fine location permission nothing
            // is registered and the current lastLocation is returned.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                this.locationManager = (LocationManager) this.context.getSystemService(LOCATION_SERVICE);
                if (this.locationManager != null) {
                    this.gpsEnabled = this.locationManager.isProviderEnabled("gps");
                    this.networkEnabled = this.locationManager.isProviderEnabled("network");
                }

                if (this.gpsEnabled || this.networkEnabled) {
                    this.canGetLocation = true;

                    if (this.networkEnabled) {
                        // Updates arrive at most every 60000 ms (one minute) and only after a move
                        // of at least 10 metres.
                        this.locationManager.requestLocationUpdates("network", 60000L, 10.0F, this);
                        if (this.locationManager != null) {
                            this.lastLocation = this.locationManager.getLastKnownLocation("network");
                            if (this.lastLocation != null) {
                                this.latitude = this.lastLocation.getLatitude();
                                this.longitude = this.lastLocation.getLongitude();
                            }
                        }
                    }

                    // GPS is tried only when no fix is held yet, either from the network
                    // provider's cache or from an earlier fix, so with a network fix present only
                    // network updates are registered.
                    if ((this.gpsEnabled) && (this.lastLocation == null)) {
                        this.locationManager.requestLocationUpdates("gps", 60000L, 10.0F, this);
                        if (this.locationManager != null) {
                            this.lastLocation = this.locationManager.getLastKnownLocation("gps");
                            if (this.lastLocation != null) {
                                this.latitude = this.lastLocation.getLatitude();
                                this.longitude = this.lastLocation.getLongitude();
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers see only a possibly null return.
            e.printStackTrace();
        }
        return this.lastLocation;
    }

    /**
     * Unregisters this listener from every provider it was added to, then asks the service to
     * stop.
     */
    public void stopUsingGPS() {
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored; the listener must be non-null, as it is called without a check.
        if (location != null) {
            this.lastLocation = location;
            this.listener.onGPSTrackerLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
