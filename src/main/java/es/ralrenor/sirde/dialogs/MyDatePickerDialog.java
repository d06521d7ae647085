package es.ralrenor.sirde.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Dialogo para la seleccion de una fecha (dia, mes y agno).
 * Se envia el resultado a un listener y se devuelve el numero
 * de campo que se informo en el intent.
 *
 */
public class MyDatePickerDialog extends DialogFragment {

	public static final String DIALOG_NAME = "MyDatePickerDialog";
	public static final String ARG_FIELD_ID = "fieldId";

	/**
	 * monthOfYear is zero-based as in Calendar, so 0 is January. fieldId echoes the ARG_FIELD_ID
	 * argument.
	 */
	public interface MyDatePickerDialogListener {
		void onDateSet( int year, int monthOfYear, int dayOfMonth, int fieldId);
	}

	// Use this instance of the interface to deliver action events
	private MyDatePickerDialogListener dialogListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the current date as the default date in the picker
		final Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date in the device's default time zone.
		int day = calendar.get( Calendar.DAY_OF_MONTH);
		int month = calendar.get( Calendar.MONTH);
		int year = calendar.get( Calendar.YEAR);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datePickerDialog = new DatePickerDialog( getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				Bundle bundle = getArguments();
				// This is -1 when there are no arguments or the key is missing, so the listener
				// can recognise an unidentified request.
				int sourceId = (bundle != null ? bundle.getInt( ARG_FIELD_ID, -1) : -1);

				dialogListener.onDateSet( year, monthOfYear, dayOfMonth, sourceId);
			}
		}, year, month, day);

		return datePickerDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity);

		// The listener comes from the target fragment, not the activity. Callers must call
		// setTargetFragment before showing the dialog.
		if( getTargetFragment() instanceof MyDatePickerDialogListener){
			dialogListener = (MyDatePickerDialogListener) getTargetFragment();
		}
	}

}
