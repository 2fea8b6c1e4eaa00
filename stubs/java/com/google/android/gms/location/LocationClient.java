// Stand-in for Google Play services' location client (a host program on a device, not served here):
// connects at once and gives the newest last known location of the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;

public class LocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable connection;

    public LocationClient(Context context, final ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        connection = new Runnable() {
            @Override
            public void run() {
                connectionCallbacks.onConnected(null);
            }
        };
    }

    /**
     * Calls back onConnected on the main thread.
     */
    public void connect() {
        handler.post(connection);
    }

    public void disconnect() {
        handler.removeCallbacks(connection);
    }

    /**
     * Null when no enabled provider knows a location.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }
}
