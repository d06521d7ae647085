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
public class ExitConfirmDialog extends DialogFragment {

	/**
	 * This is the same tag string as ConfirmDialog, so a lookup by this name can find either
	 * dialog.
	 */
	public static final String DIALOG_NAME = "ConfirmDialog";

	/**
	 * The host activity implements this. It is called only when the user answers "yes".
	 */
	public interface ExitDialogListener {
		void onExitConfirmed();
	}

	private ExitDialogListener dialogListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.confirm_exit_application)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onExitConfirmed();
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
		// The listener is taken from the hosting activity. When the five-second timer closes the
		// dialog, onExitConfirmed is not called.
		super.onAttach( activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ExitDialogListener so we can send events to the host
			dialogListener = (ExitDialogListener) activity;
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
