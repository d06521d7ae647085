package es.ralrenor.sirde.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.constants.ServiceURLs;
import es.ralrenor.sirde.utils.IDUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

/**
 * About window showing the device id, company, concession, username, web server and app version.
 * It closes itself five seconds after attach unless the user taps it first.
 */
public class AboutPopupDialog extends DialogFragment implements OnClickListener{

	public static final String DIALOG_NAME = "AboutDialog";

	private View dialogView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		dialogView = inflater.inflate(R.layout.popup_about, null);

		dialogView.findViewById(R.id.text_autofocus).setOnClickListener(this);
		dialogView.findViewById(R.id.text_autosave).setOnClickListener(this);

		// Any tap on the dialog body cancels the pending auto-dismiss. From then on the window
		// stays open until the user touches outside it.
		dialogView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(finalizer);
			}

		});

		// Rellenamos los valores de la ventana
		( (TextView) dialogView.findViewById(R.id.text_device_id)).setText( IDUtils.getDeviceID(getActivity()));
		( (TextView) dialogView.findViewById(R.id.text_company_name)).setText(
				PreferenceUtils.getStringPreference(getActivity(), "company_name"));
		( (TextView) dialogView.findViewById(R.id.text_concession_name)).setText(
				PreferenceUtils.getStringPreference(getActivity(), "concession_id"));
		( (TextView) dialogView.findViewById(R.id.text_username)).setText(
				PreferenceUtils.getStringPreference(getActivity(), "username"));
		( (TextView) dialogView.findViewById(R.id.text_webserver)).setText( ServiceURLs.GetWebServer());

		// This text is shown when the package lookup throws, so the version field is never left
		// blank.
		String version = "<Version Desconocida>";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		( (TextView) dialogView.findViewById(R.id.text_appversion)).setText( version);

		builder.setView(dialogView);

		// Create the AlertDialog object and return it
		Dialog dialog = builder.create();
		// A touch outside the dialog closes it, whether or not the timer has been cancelled.
		dialog.setCanceledOnTouchOutside( true);

		return dialog;
	}

	/*
	 * Handler para borrar el dialogo en 5 segundos en caso de no ser usado
	 */
	private Handler handler = new Handler();
	/**
	 * The dialog is dismissed only while one exists. getDialog() is null before creation and after
	 * teardown, so a late run does nothing.
	 */
	Runnable finalizer = new Runnable() {
		@Override
		public void run() {
			if( getDialog() != null){
				dismissAllowingStateLoss();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		// The five-second countdown starts at attach, before onCreateDialog runs, so the time
		// spent building the dialog counts against it.
		super.onAttach( activity);

		/*
		 * Programamos la autodestruccion de la ventana en 5s
		 */
		handler.postDelayed( finalizer, 5000);
	}
	
	@Override
	public void onClick(View v) {

	}
}
