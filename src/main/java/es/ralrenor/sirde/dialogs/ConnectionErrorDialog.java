/*
 * Shows a one-button alert whose text is picked from an error code passed in the fragment
 * arguments under FIELD_ERROR_CODE. Before the message is chosen, onCreateDialog reads a stored
 * device id from the private preferences file SEND_DEVICE_ID and builds the 403 text around it, so
 * getErrorMessage depends on that field being set first. The accept button only closes the dialog.
 */
package es.ralrenor.sirde.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import es.ralrenor.sirde.R;

public class ConnectionErrorDialog extends DialogFragment {

	public static final String DIALOG_NAME = "ConnectionErrorDialog";
	public static final String FIELD_ERROR_CODE = "error_code";
	public String deviceError = "";
	public String customErrorMessage = "";

	private SharedPreferences sharedPreferences;

	public static final int ERROR_BAD_REQUEST = 400;
	public static final int ERROR_UNAUTHORIZED = 401;
	public static final int ERROR_FORBIDDEN = 403;
	public static final int ERROR_SERVICE_NOT_FOUND = 404;
	public static final int ERROR_METHOD_NOT_ALLOWED = 405;
	public static final int ERROR_CONFLICT = 409;
	public static final int ERROR_TOKEN_EXPIRED = 412;
	public static final int ERROR_SERVER_ERROR = 500;
	public static final int ERROR_CUSTOM_CONCESSION = 999;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Gets the data from the passed bundle
		Bundle args = getArguments();

		// Read on every dialog creation; when Device_id is absent the default empty string leaves
		// a gap where the id would appear in the 403 message.
		sharedPreferences = getActivity().getSharedPreferences( "SEND_DEVICE_ID", Context.MODE_PRIVATE);
		deviceError = sharedPreferences.getString( "Device_id", "");
		customErrorMessage = "Dispositivo desactivado.\n"+
		"Activar el dispositivo: " + " "+deviceError+
		" desde el Portal de Empresas";

		// A missing FIELD_ERROR_CODE yields 0 from getInt, which matches no case, so the message
		// becomes null.
		builder.setMessage( getErrorMessage( args.getInt( FIELD_ERROR_CODE)))
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing to do
				}
			});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	private String getErrorMessage( int errorCode) {

		String result = null;

		// Codes 400, 405 and 500 share the general service message; 403 returns
		// customErrorMessage; any code without a case, including ERROR_TOKEN_EXPIRED (412), leaves
		// result null.
		switch (errorCode) {
			case ERROR_BAD_REQUEST: result =  getString(R.string.error_service_general); break;
			case ERROR_UNAUTHORIZED: result =  getString(R.string.error_unauthorized); break;
			case ERROR_FORBIDDEN: result =  customErrorMessage; break;
			case ERROR_SERVICE_NOT_FOUND: result =  getString(R.string.error_service_not_found); break;
			case ERROR_METHOD_NOT_ALLOWED: result =  getString(R.string.error_service_general); break;
			case ERROR_CONFLICT: result =  getString(R.string.error_conflict); break;
			case ERROR_SERVER_ERROR: result =  getString(R.string.error_service_general); break;
			case ERROR_CUSTOM_CONCESSION: result =  getString(R.string.error_custom_concession); break;
			default: break;
		}

		return result;
	}

}
