/*
 * Records each connectivity broadcast in the local database and, when the device is online,
 * reports the status to the server. onReceive stores the context in mContext first, because
 * isOnline and the request launcher both read it. Every broadcast adds one ConnectionLog row
 * stamped with the current time and flag 1 or 0. Only the online case also sends a request through
 * the shared CustomRequestQueue, whose callbacks just log.
 */
package es.ralrenor.sirde.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.VolleyError;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.RegisterStatusConnectionRequest;
import es.ralrenor.sirde.utils.JsonGeneratorUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataNetworkChangeReceiver extends BroadcastReceiver implements RegisterStatusConnectionRequest.RegisterStatusConnectionRequestListener {

	private static final String TAG = DataNetworkChangeReceiver.class.getSimpleName();
	/**
	 * Replaced on every onReceive and read by the helper methods and by the request it builds.
	 */
	private Context mContext;

	@Override
	public void onReceive(final Context context, Intent intent) {
		mContext = context;
		Log.d(TAG, "is online : " + isOnline());
		MySQLiteHelper mySQLiteHelper = ((FomentoApplication) mContext.getApplicationContext()).getDatabase();
		ConnectionLog connectionLog = new ConnectionLog();
		Date connectionLogDate = Calendar.getInstance().getTime();
		connectionLog.setConnectionLogDate(connectionLogDate);
		if (isOnline()) {
			connectionLog.setConnectionLogIsConnection(1);
			// The request is queued before the row is saved, and the row is saved whatever the
			// request's later outcome.
			launchRegisterStatusConnectionRequest(connectionLog.getConnectionLogIsConnection());
		} else {
			connectionLog.setConnectionLogIsConnection(0);
		}
		mySQLiteHelper.addConnectionLog(connectionLog);

	}

	/**
	 * Get the network info.
	 * 
	 * @return true if is connected or connecting.
	 */
	private boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as online; having no active network yields
		// false.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	private void launchRegisterStatusConnectionRequest(int connectionStatus) {
		JSONObject registerStatusConnectionJSON = null;
		try {
			registerStatusConnectionJSON = JsonGeneratorUtils.buildStatusConnectionJSON(mContext, connectionStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		RegisterStatusConnectionRequest request = new RegisterStatusConnectionRequest(mContext, registerStatusConnectionJSON, this);
		CustomRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	@Override
	public void onRegisterStatusConnectionRequestSuccess(Object response) {
		Log.d(TAG, "onRegisterStatusConnectionRequestSuccess");
	}

	@Override
	public void onRegisterStatusConnectionRequestError(VolleyError error) {
		Log.d(TAG, "onRegisterStatusConnectionRequestError");
	}

}
