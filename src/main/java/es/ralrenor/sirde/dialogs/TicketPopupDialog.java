/*
 * Shows a ticket's details in a popup: the Ticket Parcelable under argument key "ticket" fills the
 * text fields, and the trip it belongs to is fetched from the application database to add
 * concession, route and vehicle. onCreateDialog inflates the layout, calls populateTicketDate, and
 * makes the close button dismiss the dialog.
 */
package es.ralrenor.sirde.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;

public class TicketPopupDialog extends DialogFragment {

	public static final String DIALOG_NAME = "TicketPopupDialog";

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());

		// Recuperamos el LayoutInflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.popup_tickets, null);

		// Recuperamos el Ticket
		Ticket ticket = getArguments().getParcelable( "ticket");

		// Rellenamos los datos principales
		populateTicketDate( ticket, dialogView);

		// Botones
		dialogView.findViewById( R.id.button_close_popup).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v) {
				// Closes the popup; nothing is returned to the caller.
				dismiss();
			}
		});

		builder.setView( dialogView);

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * The ticket is dereferenced without a check, so the "ticket" argument must be present and
	 * non-null; the application context must be a FomentoApplication for the cast below to
	 * succeed.
	 */
	private void populateTicketDate( Ticket ticket, View dialogView) {

		((TextView) dialogView.findViewById(R.id.text_ticket_origin)).setText( ticket.getOriginText());
		((TextView) dialogView.findViewById(R.id.text_ticket_destiny)).setText( ticket.getDestinyText());
		((TextView) dialogView.findViewById(R.id.text_ticket_qr_date)).setText( ticket.getDepartureDate());
		((TextView) dialogView.findViewById(R.id.text_ticket_scanning_date)).setText( ticket.getScanningDate());
		((TextView) dialogView.findViewById(R.id.text_ticket_price)).setText( ticket.getPrice()+"€");

		((TextView) dialogView.findViewById(R.id.text_ticket_id)).setText( ticket.getTicketId());

		long tripId = ticket.getTripId();

		// Buscamos el Trip en la base de datos
		Trip trip = ((FomentoApplication)getActivity().getApplicationContext()).getDatabase().getTrip( tripId);

		// The trip lookup runs synchronously while the dialog is being built; if no trip matches
		// tripId the concession, route and vehicle fields keep their layout defaults.
		if( trip != null){
			((TextView) dialogView.findViewById(R.id.text_ticket_vac)).setText( trip.getConcessionId());
			((TextView) dialogView.findViewById(R.id.text_ticket_route)).setText( trip.getRouteName());
			((TextView) dialogView.findViewById(R.id.text_ticket_vehicle)).setText( trip.getProviderPlateNumber());
		}
	}
}
