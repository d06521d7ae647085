/*
 * Shows a one-button alert explaining why a trip failed date validation, choosing the text from a
 * numeric code and, for the server comparison case, a minutes difference, both passed in the
 * arguments.
 */
package es.ralrenor.sirde.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import es.ralrenor.sirde.R;

public class ValidationTripErrorDialog extends DialogFragment {

	public static final String DIALOG_NAME = "ValidationTripErrorDialog";

	public static final String FIELD_VALIDATION_ERROR_CODE = "validation_error_code";
	public static final String FIELD_VALIDATION_ERROR_DIFF_IN_MINUTES = "validation_error_diff_in_minutes";

	public static final int VALIDATION_ERROR_SERVER_COMPARE = 0;
	public static final int VALIDATION_ERROR_LAST_DATE_TRIP_COMPARE = 1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		Bundle bundle = getArguments();

		String diffInMinutesErrorString = bundle.getString( FIELD_VALIDATION_ERROR_DIFF_IN_MINUTES);

		// A missing code key makes getInt return 0, which selects VALIDATION_ERROR_SERVER_COMPARE.
		builder.setMessage( getErrorValidationMessage( bundle.getInt( FIELD_VALIDATION_ERROR_CODE), diffInMinutesErrorString))
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// nothing to do
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	private String getErrorValidationMessage( int errorCode, String diffMinutes) {

		String result = null;

		switch (errorCode) {
			// The message is part one, the difference and part two joined by spaces; for example
			// diffMinutes "15" gives part one + " 15 " + part two, and a missing string argument
			// is printed as null.
			case VALIDATION_ERROR_SERVER_COMPARE: result =  getString(R.string.error_server_date_compare_trip_part_one) +" "+diffMinutes +" "+getString(R.string.error_server_date_compare_trip_part_two); break;
			case VALIDATION_ERROR_LAST_DATE_TRIP_COMPARE: result =  getString(R.string.error_last_date_compare_trip); break;
			// Codes other than 0 and 1 leave the message null.
			default: break;
		}

		return result;
	}

}
