/*
 * Builds a non-cancelable spinner progress dialog whose text comes from a string resource id
 * passed in the arguments under FIELD_MESSAGE.
 */
package es.ralrenor.sirde.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Dialogo de progreso.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static final String DIALOG_NAME = "ProgressDialogFragment";
	public static final String FIELD_MESSAGE = "message";

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		// Evitamos que el movimiento cierre el dialogo
		setCancelable( false);
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {

		ProgressDialog progressDialog = new ProgressDialog( getActivity(), getTheme());

		// The argument is read with getInt and resolved through getString, so callers must store a
		// resource id, not the message text.
		progressDialog.setMessage( this.getString( this.getArguments().getInt( FIELD_MESSAGE)));
		progressDialog.setIndeterminate( true);
		progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);

		return progressDialog;
	}
}
