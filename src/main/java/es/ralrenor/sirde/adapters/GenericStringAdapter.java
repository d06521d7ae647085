/*
 * Keeps the full list and a filtered view of it: getCount and getItem read only the filtered view.
 * The Filter is built on first request and reused; each search rebuilds the filtered list from the
 * full one and then redraws the list.
 */
package es.ralrenor.sirde.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listado de textos para MyAutoComplete. Filtra por contenido sin distinguir mayúsculas; un texto
 * vacío o en blanco muestra la lista completa.
 */
public class GenericStringAdapter extends ArrayAdapter<String> {

	private ArrayList<String> items;
	/**
	 * Starts as the same list as items, so every entry is shown before any search runs.
	 */
	private ArrayList<String> filtered;
	private Filter filter;

	public GenericStringAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_dropdown_item_1line, items);
		this.items = items;
		this.filtered = items;
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public String getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					ArrayList<String> result = new ArrayList<String>();
					// Trimming makes a blank text match everything; "  MAD " becomes "mad", which
					// matches "Madrid" through the lower-cased contains check.
					String text = (constraint == null) ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
					for (String item : items) {
						if (text.length() == 0 || item.toLowerCase(Locale.getDefault()).contains(text)) {
							result.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = result;
					results.count = result.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Filter delivers results here on the main thread, so getCount and getItem
					// change only between redraws.
					filtered = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
