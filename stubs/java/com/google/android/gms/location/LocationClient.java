// Stand-in for Google Play services' LocationClient: a device service that is not here. Hands on to
// android.location.LocationManager (GPS provider), so a location set on the device reaches the
// listener's onLocationChanged. connect() reports onConnected to the connection callbacks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Google Play services, which connects asynchronously and throws if updates are requested
 * before connecting, this stub calls onConnected(null) inside connect(), never uses the failure
 * listener, and serves updates from the GPS provider with no connection check.
 */
public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        connected = true;
        connectionCallbacks.onConnected(null);
    }

    @Override
    public void disconnect() {
        for (android.location.LocationListener listener : listeners.values()) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        android.location.LocationListener deviceListener = listener::onLocationChanged;
        android.location.LocationListener previous = listeners.put(listener, deviceListener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                deviceListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener deviceListener = listeners.remove(listener);
        if (deviceListener != null) {
            locationManager.removeUpdates(deviceListener);
        }
    }
}
