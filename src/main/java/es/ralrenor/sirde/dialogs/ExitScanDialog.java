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
 * Comprobacion de abandono de la actividad durante el escaneado de QR. Si el
 * abandono se confirma, se devuelve el control a la actividad que gestiona.
 * 
 * El dialogo se cierra en 5 segundos en caso de no ser usado.
 *
 */
public class ExitScanDialog extends DialogFragment {

	public static final String DIALOG_NAME = "ExitScanDialog";
	/**
	 * The key string is "message", but it carries an int page number. Callers must store an int
	 * under it.
	 */
	public static final String FIELD_TARGET_SCREEN = "message";

	public interface ConfirmExitScanListener {
		void onExitScan(int pageNumber);
	};

	// Use this instance of the interface to deliver action events
	private ConfirmExitScanListener dialogListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// getInt returns 0 when the key is absent, so the host would receive page 0.
		final int screen = getArguments().getInt( FIELD_TARGET_SCREEN);

		builder
				.setMessage( R.string.exit_scan_confirmation)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The page number from the arguments goes back to the host unchanged, and
						// the host decides where to return.
						dialogListener.onExitScan( screen);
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
		// The countdown starts at attach. An unanswered dialog behaves like "no", and nothing is
		// reported to the host.
		super.onAttach( activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ConfirmExitScanListener so we can send events to the host
			dialogListener = (ConfirmExitScanListener) activity;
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
