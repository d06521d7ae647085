/*
 * Reacts to a date or time change broadcast by asking the server for its time. It then stores a
 * DateTimeChange row pairing the server time with the device's new time, and sends the same pair
 * to the server. This work runs in the asynchronous ServerDateRequest callbacks, which read the
 * context that onReceive saved in mContext. When the server request fails, the row and the report
 * still go out with a null server time, and the final register callbacks only log.
 */
package es.ralrenor.sirde.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.VolleyError;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.RegisterDateTimeChangeRequest;
import es.ralrenor.sirde.requests.ServerDateRequest;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.JsonGeneratorUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateTimeChangeBroadcastReceiver extends BroadcastReceiver implements ServerDateRequest.ServerDateRequestListener, RegisterDateTimeChangeRequest.RegisterDateTimeChangeRequestListener {

	private static final String TAG = DateTimeChangeBroadcastReceiver.class.getSimpleName();
	/**
	 * Kept from onReceive for the callbacks, which run after onReceive has returned.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "is time changed");
		this.mContext = context;
		launchServerDateRequest();
	}

	private void launchServerDateRequest() {
		ServerDateRequest serverDateRequest = new ServerDateRequest(mContext, this);
		CustomRequestQueue.getInstance(mContext).addToRequestQueue(serverDateRequest);
	}

	@Override
	public void onServerDateSuccess(Object response) {
		MySQLiteHelper mySQLiteHelper = ((FomentoApplication) mContext.getApplicationContext()).getDatabase();
		Date currentDate = null;
		// The response text must be a decimal number; otherwise parseLong throws
		// NumberFormatException and nothing is stored or sent.
		currentDate = DateUtils.convertFromLongToDateFormatDate(Long.parseLong(response.toString()));
		// The device time is read when the server answers, not when the broadcast arrived.
		Date newDate = Calendar.getInstance().getTime();
		DateTimeChange dateTimeChange = new DateTimeChange();
		dateTimeChange.setDateTimeChangeCurrentTime(currentDate);
		dateTimeChange.setDateTimeChangeNewTime(newDate);
		mySQLiteHelper.addDateTimeChange(dateTimeChange);
		launchRegisterDateTimeChangeRequest(currentDate, newDate);
	}

	@Override
	public void onServerDateError(VolleyError error) {
		Log.d(TAG, "is time error");
		MySQLiteHelper mySQLiteHelper = ((FomentoApplication) mContext.getApplicationContext()).getDatabase();
		Date currentDate = null;
		Date newDate = Calendar.getInstance().getTime();
		DateTimeChange dateTimeChange = new DateTimeChange();
		// currentDate is null on this path, so the stored row has no server time.
		dateTimeChange.setDateTimeChangeCurrentTime(currentDate);
		dateTimeChange.setDateTimeChangeNewTime(newDate);
		mySQLiteHelper.addDateTimeChange(dateTimeChange);
		launchRegisterDateTimeChangeRequest(null, newDate);
	}

	private void launchRegisterDateTimeChangeRequest(Date currentDate, Date newDate) {
		JSONObject registryDateTimeChangeJSON = null;
		try {
			// If building the body throws, the exception is printed and the request is still
			// queued with a null body.
			registryDateTimeChangeJSON = JsonGeneratorUtils.buildChangeDateJSON(mContext, currentDate, newDate);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		RegisterDateTimeChangeRequest request = new RegisterDateTimeChangeRequest(mContext, registryDateTimeChangeJSON, this);
		CustomRequestQueue.getInstance(mContext).addToRequestQueue(request);
	}

	@Override
	public void onRegisterDateTimeChangeRequestSuccess(Object response) {
		Log.d(TAG, "onRegisterDateTimeChangeRequestSuccess");
	}

	@Override
	public void onRegisterDateTimeChangeRequestError(VolleyError error) {
		Log.d(TAG, "onRegisterDateTimeChangeRequestError");
	}
}
