package es.ralrenor.sirde.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialogo para elegir el destino de la exportacion de datos: un fichero elegido por el usuario
 * o el envio por Bluetooth.
 */
public class SelectExportDialog extends DialogFragment {

	/**
	 * The host activity implements this and does the export it is told.
	 */
	public interface ExportDialogListener {
		void onSaveToFile();
		void onBluetoothSelect();
	}

	private ExportDialogListener dialogListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("¿Cómo desea exportar los datos?")
				.setPositiveButton("Guardar en fichero", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onSaveToFile();
					}
				})
				.setNegativeButton("Enviar por Bluetooth", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialogListener.onBluetoothSelect();
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ExportDialogListener so we can send events to the host
			dialogListener = (ExportDialogListener) activity;
		} catch (ClassCastException e) {
			// If we cannot attach the listener, just ignore it
		}
	}
}
