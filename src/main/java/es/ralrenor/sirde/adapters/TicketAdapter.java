/*
 * Shows each Ticket of the given list in the platform two-line list item, reusing the recycled row
 * view when one is passed in; the trip type text is resolved through the adapter's context.
 */
package es.ralrenor.sirde.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.ralrenor.sirde.model.Ticket;

import java.util.ArrayList;

/**
 * Listado de billetes: identificador y tipo en la primera línea, origen, destino y fecha de
 * escaneo en la segunda.
 */
public class TicketAdapter extends ArrayAdapter<Ticket> {

	public TicketAdapter(Context context, ArrayList<Ticket> tickets) {
		super(context, android.R.layout.simple_list_item_2, tickets);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Only a new row is inflated; a recycled one keeps its TextViews and just gets new
			// text.
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The second line spans two text lines: origin and destination, then the scanning date
		// after the newline.
		Ticket ticket = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(ticket.getTicketId() + " - " + ticket.getTripTypeText(getContext()));
		((TextView) view.findViewById(android.R.id.text2)).setText(ticket.getOriginText() + " - " + ticket.getDestinyText()
				+ "\n" + ticket.getScanningDate());
		return view;
	}
}
