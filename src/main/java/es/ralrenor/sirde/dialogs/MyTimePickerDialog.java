package es.ralrenor.sirde.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialogo para el seleccion de la hora.
 * 
 * Devuelve la hora informada a un listener.
 *
 */
public class MyTimePickerDialog extends DialogFragment {

	public static final String DIALOG_NAME = "MyTimePickerDialog";

	public interface MyTimePickerDialogListener {
		void onTimeSet(int hourOfDay, int minute);
	}

	// Use this instance of the interface to deliver action events
	private MyTimePickerDialogListener dialogListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();

		// The picker opens on the current time. The constructor's last argument, true, selects
		// 24-hour mode, so hourOfDay arrives as 0-23.
		int hour = c.get( Calendar.HOUR_OF_DAY);
		int minute = c.get( Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		TimePickerDialog timePickerDialog = new TimePickerDialog( getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						dialogListener.onTimeSet( hourOfDay, minute);
					}
				}, hour, minute, true);

		return timePickerDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach( activity);

		// The listener is the target fragment, which must be set with setTargetFragment before
		// showing. Otherwise dialogListener stays unset.
		if( getTargetFragment() instanceof MyTimePickerDialogListener){
			dialogListener = (MyTimePickerDialogListener) getTargetFragment();
		}
	}
}
