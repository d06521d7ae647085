/*
 * Collects the device location through the Google Play services LocationClient and, while a trip
 * is started, saves it at a fixed interval as pending Position rows. onCreate connects the client
 * and starts a Timer; location updates are requested only once onConnected runs, and each update
 * replaces the static latestLocation. Each timer tick posts to the handler thread and stores the
 * latest fix with the current time and the trip_id preference. getLatestPosition reads the same
 * static fix for other callers and falls back to a fixed default point.
 */
package es.ralrenor.sirde.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.SynchronizableObject;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PositionProviderService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	//Default position
	public static final double DEFAULT_LAT = 40.394635;
	public static final double DEFAULT_LONG = -3.677807;

	private Timer positionTimer= null;

	private Handler mHandler = new Handler();

	/**
	 * Static, so the client and request are built once and shared by later instances of the
	 * service, which reconnect the same client in onCreate.
	 */
	private static LocationClient _locationClient;
	private static LocationRequest _LocationRequest;

	/**
	 * Static and never cleared, so a fix from an earlier run is kept and reused after the service
	 * is recreated.
	 */
	private static Location latestLocation = null;

	/**
	 * Updates are asked for every 30 s at high accuracy, and may be delivered as often as every 5
	 * s.
	 */
	private static final int INTERVAL_IN_SECONDS = 30;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 5;

	@Override
	public void onCreate() {
		
		if (_locationClient == null) {
			_locationClient = new LocationClient(this, this, this);
		}
			
		if (_LocationRequest == null) {
			
			_LocationRequest = LocationRequest.create();
			_LocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			_LocationRequest.setInterval(1000 * INTERVAL_IN_SECONDS);
			_LocationRequest.setFastestInterval(1000 * FASTEST_INTERVAL_IN_SECONDS);
		}
		_locationClient.connect();
		
		if (positionTimer != null) {
			positionTimer.cancel();
		} else {
			positionTimer = new Timer();
			// The location interval preference is in seconds here: a value of 10 gives a 10000 ms
			// period, and the first save is attempted immediately.
			positionTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, PreferenceUtils.getLocationInterval(this) * 1000);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Updates can only be removed from a connected client; if the connection never completed,
		// no updates were requested.
		if (_locationClient.isConnected()) {
			_locationClient.removeLocationUpdates(this);
			_locationClient.disconnect();
		}
		positionTimer.cancel();
		stopSelf();
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i("PositionProviderService", "Connection failed");
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Updates are registered here rather than in onCreate because the client must be connected
        // first.
        _locationClient.requestLocationUpdates(_LocationRequest, this);
        Log.i("PositionProviderService", "Service connected");
    }

    @Override
    public void onDisconnected() {

        Log.i("PositionProviderService", "Disconnected");
    }
	
	@Override
    public void onLocationChanged(Location location) {
        latestLocation = location;
    }

    /**
     * Reads the static fix without touching the client, so it also answers when the service is not
     * running, returning the last fix of any earlier run or the default point.
     */
    public static LatLng getLatestPosition() {

        LatLng latLng;
        if (latestLocation != null) {

            latLng = new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude());
        } else {

            // The default position is returned until the first fix arrives.
            latLng = new LatLng(DEFAULT_LAT, DEFAULT_LONG);
        }

        return latLng;
    }
	
	class TimeDisplayTimerTask extends TimerTask {



		
		
		@Override
		public void run() {
			// run on the handler's thread
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {

                    boolean isTripStarted = PreferenceUtils.getBooleanPreference(PositionProviderService.this,
                            "isTripStarted");

                    // Nothing is stored before the first fix or outside a trip, so the default
                    // position is never saved as a row.
                    if (latestLocation != null && isTripStarted) {

                        // SQLITE client database
                        LatLng _position = new LatLng(latestLocation.getLatitude(),
                                latestLocation.getLongitude());
                        Position coordinate = new Position();
                        coordinate.setDate(DateUtils.getFormattedCurrentTime());
                        coordinate.setCoordinate(_position);
                        // Marked pending so an upload round picks it up; the date is the current
                        // time of the tick, not the time of the fix.
                        coordinate.setPending(SynchronizableObject.IS_PENDING);
                        coordinate.setTripId(PreferenceUtils.getLongPreference(PositionProviderService.this,
                                "trip_id"));
                        FomentoApplication application = (FomentoApplication) getApplication();
                        MySQLiteHelper db = application.getDatabase();
                        db.addPosition(coordinate);
                    }
				}
			});
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
