package es.ralrenor.sirde.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

import es.ralrenor.sirde.dialogs.ExitConfirmDialog;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.PreferenceUtils;

/**
 * Actividad que pide confirmación al salir mientras hay un viaje iniciado
 */
public class ExitConfirmActivity extends Activity implements ExitConfirmDialog.ExitDialogListener {

	@Override
	public void onBackPressed() {
		// Se muestra el cuadro de diálogo de confirmación de salida
		if (PreferenceUtils.getBooleanPreference(this, "isTripStarted")) {
			FragmentManager fm = getFragmentManager();
			new ExitConfirmDialog().show(fm, "ConfirmDialog");
		} else {
			onExitConfirmed();
		}
	}

	@Override
	public void onExitConfirmed() {
		// Cerramos la actividad
		if (!PreferenceUtils.getBooleanPreference(this, "isTripStarted")) {
			// Se detiene la captura de las señales GPS
			Intent stopServiceIntent = new Intent(this, PositionProviderService.class);
			stopService(stopServiceIntent);
		}

		finish();
	}

}
