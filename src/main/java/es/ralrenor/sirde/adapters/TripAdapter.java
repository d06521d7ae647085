/*
 * Shows each Trip of the given list in the platform two-line list item, reusing the recycled row
 * view when one is passed in.
 */
package es.ralrenor.sirde.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

/**
 * Listado de viajes: la ruta en la primera línea, la fecha de salida y la matrícula en la segunda.
 */
public class TripAdapter extends ArrayAdapter<Trip> {

	public TripAdapter(Context context, ArrayList<Trip> trips) {
		super(context, android.R.layout.simple_list_item_2, trips);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// attachToRoot is false because the ListView adds the returned row itself; attaching
			// here as well would add it twice.
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// getItem indexes the list given to the constructor, so changes made through the adapter
		// show on the next redraw.
		Trip trip = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(trip.getRouteName());
		((TextView) view.findViewById(android.R.id.text2)).setText(trip.getDepartureDate() + " - " + trip.getProviderPlateNumber());
		return view;
	}
}
