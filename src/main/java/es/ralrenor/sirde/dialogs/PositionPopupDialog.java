/*
 * Shows a popup of one trip's details, taken from the Parcelable stored under the argument key
 * "trip", inside an inflated layout with a close button. onCreateDialog inflates the view, hands
 * it with the trip to populateTripValues, wires the close button to dismiss, and sets the view on
 * an AlertDialog.
 */
package es.ralrenor.sirde.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Switch;
import android.widget.TextView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.model.Trip;

public class PositionPopupDialog extends DialogFragment {

	public static final String DIALOG_NAME = "PositionPopupDialog";

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.popup_positions, null);

		// Recuperamos el Trip
		Trip trip = getArguments().getParcelable( "trip");

		/*
		 * Informacion del viaje
		 */
		populateTripValues( trip, dialogView);

		// Botones
		dialogView.findViewById( R.id.button_close_popup).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v) {
				dismiss();
			}
		});

		builder.setView( dialogView);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * With a null trip nothing is filled in and every field keeps what the layout declares.
	 */
	private void populateTripValues( Trip trip, View dialogView){

		if( trip != null){
			// BASICA
			((TextView) dialogView.findViewById( R.id.text_trip_route)).setText( trip.getRouteName());
			((TextView) dialogView.findViewById( R.id.text_trip_vehicle)).setText( trip.getProviderPlateNumber());

			((TextView) dialogView.findViewById( R.id.text_trip_start)).setText( trip.getDepartureDate());

			String arrivalDate = trip.getArrivalDate();
			// An arrival date that is null, empty or only whitespace shows the trip_unfinished
			// text instead; for example "  " trims to length 0 and takes this branch.
			if( arrivalDate == null || arrivalDate.trim().length() == 0){
				((TextView) dialogView.findViewById( R.id.text_trip_end)).setText( R.string.trip_unfinished);
			}
			else{
				((TextView) dialogView.findViewById( R.id.text_trip_end)).setText( trip.getArrivalDate());
			}

			// OPCIONAL
			if (trip.getProviderCollaboration() == 1) {
				((Switch) dialogView.findViewById(R.id.toggle_collaboration)).setChecked(true);
			}

			// Each switch is only turned on when its flag is exactly 1; any other value leaves the
			// switch at its layout default rather than clearing it.
			if (trip.getProviderSubscribed() == 1) {
				((Switch) dialogView.findViewById(R.id.toggle_subscribed)).setChecked(true);
			}
		}
	}
}
