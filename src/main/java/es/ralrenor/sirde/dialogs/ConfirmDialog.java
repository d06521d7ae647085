package es.ralrenor.sirde.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import es.ralrenor.sirde.R;

/**
 * Genera un dialogo de confirmacion que se destruira en 5 segundos en caso de
 * no ser usado.
 */
public class ConfirmDialog extends DialogFragment {

	public static final String DIALOG_NAME = "ConfirmDialog";
	public static final String FIELD_MESSAGE = "message";
	public static final String DLG_CODE = "#1";

	/**
	 * The host activity implements this. It receives the optional code and the full original
	 * arguments, so it can tell which confirmation was accepted.
	 */
	public interface ConfirmDialogListener {
		void onPositiveClicked( String code, Bundle args);
	}

	private ConfirmDialogListener dialogListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final Bundle args = getArguments();
		String message = args.getString( FIELD_MESSAGE);
		// code is null when the caller did not put DLG_CODE in the arguments.
		final String code = args.containsKey( DLG_CODE) ? args.getString( DLG_CODE) : null;

		builder.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only the positive button reaches the listener. Both "no" and the
						// five-second timeout close the dialog without a callback.
						dialogListener.onPositiveClicked( code, args);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/*
	 * Handler para borrar el dialogo en 5 segundos en caso de no ser usado
	 */
	private Handler handler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		// If the host does not implement ConfirmDialogListener, dialogListener stays unset and no
		// error is raised on attach.
		super.onAttach( activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ConfirmDialogListener so we can send events to the host
			dialogListener = (ConfirmDialogListener) activity;
		} catch (ClassCastException e) {
			// If we cannot attach the listener, just ignore it
		}

		/*
		 * Programamos la autodestruccion de la ventana en 5s
		 */
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if( getDialog() != null){
					dismissAllowingStateLoss();
				}
			}
		}, 5000);
	}
}
