/*
 * Binds each Concessions entry of the given list to the platform two-line list item, reusing the
 * recycled row view when the list passes one in.
 */
package es.ralrenor.sirde.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.ralrenor.sirde.model.Concessions;

import java.util.ArrayList;

/**
 * Listado de concesiones: el título en la primera línea, el identificador y la empresa en la
 * segunda.
 */
public class ConcessionAdapter extends ArrayAdapter<Concessions> {

	public ConcessionAdapter(Context context, ArrayList<Concessions> concessions) {
		super(context, android.R.layout.simple_list_item_2, concessions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// With attachToRoot false, the parent only supplies layout params, and the list adds
			// the row itself.
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// Entries must not be null, since their getters are called at once; the second line reads
		// like "id - company".
		Concessions concession = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(concession.getConcessionTitle());
		((TextView) view.findViewById(android.R.id.text2)).setText(concession.getConcesionId() + " - " + concession.getCompanyName());
		return view;
	}
}
