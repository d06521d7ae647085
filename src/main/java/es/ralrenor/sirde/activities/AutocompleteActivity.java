/*
 * Lets the user pick one value of a chosen kind from a suggestion list and hands it back to the
 * calling activity. onCreate reads the filter extras first, then the "field" extra, which
 * buildAdapter uses to fill listContent from the application cache or the database. For the city
 * fields it also keeps a code-to-name map, and for concession routes a route-code map. Pressing
 * Enter or tapping a suggestion calls returnResult, which checks the typed text against
 * listContent. It then sets a result holding "content" and, for some fields, "cityCode" or
 * "routeCode". When route filtering leaves one route or none, returnResult already runs from
 * inside onCreate.
 */
package es.ralrenor.sirde.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.adapters.GenericStringAdapter;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.ConcessionRouteExtended;
import es.ralrenor.sirde.views.MyAutoComplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class AutocompleteActivity extends Activity {

	private static final String TAG = AutocompleteActivity.class.getSimpleName();

	// Tipos de campos a autocompletar que podemos implementar en esta actividad
	public final static int FIELD_CITIES = 0;
	public final static int FIELD_ROUTES = 1;
	public final static int FIELD_CONCESSION_CITIES = 2;
	public final static int FIELD_CONCESSION_ROUTES = 3;
	public final static int FIELD_PLATES = 4;
	public final static int FIELD_VACS = 5;
	public final static int FIELD_TICKETS = 6;
	public final static int FIELD_CONCESSION_ROUTES_FILTER = 7;

	/**
	 * Sentinel entry; choosing it returns an empty "content", plus a code of 0 for the city fields
	 * and the route-filter field.
	 */
	public final static String TEXT_SELECT_BLANK = "[** Dejar en blanco **]";

	// Variable para determinar que campo se pide autocompletar
	private int field = -1;

	/**
	 * Suggestions shown, and the set the typed text must match; for the route filter it stays
	 * index-aligned with concessionRouteExtendeds until the sentinel is prepended.
	 */
	private ArrayList<String> listContent;
	/**
	 * Route code to name, searched by getRouteCode.
	 */
	private TreeMap<String, String> concessionRoutes;
	/**
	 * City code to name, searched by getCityCode; filled only for the two city fields.
	 */
	private TreeMap<Integer, String> cities;
	private ArrayList<ConcessionRouteExtended> concessionRouteExtendeds;
	private MyAutoComplete autoComplete;

	private String originCityFilterRoute;
	private String originCityIdFilterRoute;
	private String destinyCityFilterRoute;
	private String destinyCityIdFilterRoute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autocomplete);
		autoComplete = (MyAutoComplete) findViewById(R.id.autoComplete);

		// The filter extras are read before buildAdapter runs because the route filter reads them
		// there.
		if (getIntent().hasExtra("originCityFilterRoute")) {
			originCityFilterRoute = getIntent().getStringExtra("originCityFilterRoute");
		}

		if (getIntent().hasExtra("originCityIdFilterRoute")) {
			originCityIdFilterRoute = getIntent().getStringExtra("originCityIdFilterRoute");
		}

		if (getIntent().hasExtra("destinyCityFilterRoute")) {
			destinyCityFilterRoute = getIntent().getStringExtra("destinyCityFilterRoute");
		}

		if (getIntent().hasExtra("destinyCityIdFilterRoute")) {
			destinyCityIdFilterRoute = getIntent().getStringExtra("destinyCityIdFilterRoute");
		}

		// Without a "field" extra, field stays -1 and no adapter is installed.
		if (getIntent().hasExtra("field")) {
			// Preparamos el listado con el tipo de información que se pide
			field = getIntent().getIntExtra("field", -1);
			buildAdapter(field);
		}

		autoComplete.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					returnResult();
					return true;
				}
				return false;
			}
		});

		// The caller's text is set after the adapter, with the cursor at its end.
		if (getIntent().hasExtra("content")) {
			String content = getIntent().getStringExtra("content");

			if (content != null) {
				autoComplete.setText(content);
				autoComplete.setSelection(content.length());
			}
		}

		autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				returnResult();
			}
		});

		autoComplete.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		autoComplete.requestFocus();

		// Escribe internamente un espacio en blanco y despues de un segundo devuelve el texto que
		// habia (el que trae el llamante), salvo que el usuario ya haya escrito
		final String content = autoComplete.getText().toString();
		autoComplete.setText(" ");
		// The runnable captures content from before the space was written, so the caller's text is
		// what is put back.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (autoComplete.getText().toString().equals(" ")) {
					autoComplete.setText(content);
					autoComplete.setSelection(content.length());
				}
			}
		}, 1000);
	}

	private void buildAdapter(int field) {
		MySQLiteHelper db = ((FomentoApplication) getApplication()).getDatabase();

		switch (field) {
			case FIELD_CITIES:
				cities = ((FomentoApplication) getApplicationContext()).getCities();
				listContent = new ArrayList<String>(cities.values());
				// Case-insensitive order, so "b" sorts between "A" and "C".
				Collections.sort(listContent, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareToIgnoreCase(rhs);
					}
				});
				break;
			case FIELD_ROUTES:
				listContent = db.getTripUniqueField("route_name");
				break;
			case FIELD_CONCESSION_CITIES:
				// Type defaults to 0 when the caller sends none.
				int type = 0;
				if (getIntent().hasExtra("type")) {
					type = getIntent().getIntExtra("type", 0);
				}

				cities = db.getConcessionCities(type);
				// Capacity has one extra slot for the sentinel; names follow the TreeMap's
				// ascending code order, not alphabetical order.
				listContent = new ArrayList<String>(cities.size() + 1);
				listContent.add(TEXT_SELECT_BLANK);
				listContent.addAll(cities.values());
				break;
			case FIELD_CONCESSION_ROUTES:
				// The sentinel is not offered here, so this field never returns a code of 0.
				concessionRoutes = db.getConcessionRoutes();
				listContent = new ArrayList<String>(concessionRoutes.size() + 1);
				listContent.addAll(concessionRoutes.values());
				Collections.sort(listContent, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareToIgnoreCase(rhs);
					}
				});
				break;
			case FIELD_PLATES:
				listContent = db.getTripUniqueField("provider_plate_number");
				break;
			case FIELD_VACS:
				listContent = db.getTicketUniqueField("vac");
				break;
			case FIELD_TICKETS:
				listContent = db.getTicketUniqueField("ticket_id");
				break;
			case FIELD_CONCESSION_ROUTES_FILTER:
				concessionRouteExtendeds = db.getRoutesExtended();
				listContent = new ArrayList<String>();

				// Names are added in the same order as concessionRouteExtendeds, so index i means
				// the same route in both lists; the filter depends on this.
				for (int i = 0; i < concessionRouteExtendeds.size(); i++) {
					listContent.add(concessionRouteExtendeds.get(i).getRouteExtendedName());
				}

				// Filtering runs only when at least one of the two city filters is non-empty.
				if ((originCityFilterRoute != null) && !originCityFilterRoute.equals("")) {
					concessionRoutesFilter();
				} else if ((destinyCityFilterRoute != null) && !destinyCityFilterRoute.equals("")) {
					concessionRoutesFilter();
				}

				// The sentinel is added after filtering, so the filter's indices and its
				// listContent.get(0) see only routes.
				listContent.add(0, TEXT_SELECT_BLANK);
				break;
		}

		autoComplete.setAdapter(new GenericStringAdapter(this, listContent));
	}

	/**
	 * Removes routes that do not match the filter cities, deleting index i from both lists
	 * together. Walking from the end keeps the lower indices valid after each removal.
	 */
	private void concessionRoutesFilter() {
		try {
			if (originCityFilterRoute != null && !originCityFilterRoute.equals("") && destinyCityFilterRoute != null && !destinyCityFilterRoute.equals("")) {
				for (int i = concessionRouteExtendeds.size() - 1; i >= 0; i--) {
					// The origin-destiny name is split at its first "-": "X-Y" gives auxCity "X"
					// and auxDestino "Y". A name without "-" makes substring throw, which the
					// catch below handles.
					String auxCity = concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().substring(0, concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().indexOf("-"));
					String auxDestino = concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().substring(concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().indexOf("-") + 1);

					// A route matches in either direction: "X-Y" is kept for origin X and destiny
					// Y, or for origin Y and destiny X. The test uses contains, so a filter text
					// only has to include each part.
					if (originCityFilterRoute.contains(auxCity)) {
						if (!destinyCityFilterRoute.contains(auxDestino)) {
							listContent.remove(i);
							concessionRouteExtendeds.remove(i);
						}
					} else if (originCityFilterRoute.contains(auxDestino)) {
						if (!destinyCityFilterRoute.contains(auxCity)) {
							listContent.remove(i);
							concessionRouteExtendeds.remove(i);
						}
					} else {
						listContent.remove(i);
						concessionRouteExtendeds.remove(i);
					}
				}

				// With exactly one route left, it is selected and returned at once.
				if (concessionRouteExtendeds.size() == 1) {
					autoComplete.setText(listContent.get(0));
					returnResult();
				}
			} else if (originCityFilterRoute != null || destinyCityFilterRoute != null) {
				// Only one city is set: a route is kept when its origin-destiny name contains that
				// city anywhere.
				for (int i = concessionRouteExtendeds.size() - 1; i >= 0; i--) {
					if ((originCityFilterRoute != null && !originCityFilterRoute.equals("")) && concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().contains(originCityFilterRoute)
							|| (destinyCityFilterRoute != null && !destinyCityFilterRoute.equals(""))
							&& concessionRouteExtendeds.get(i).getRouteExtendedOriginDestinyName().contains(destinyCityFilterRoute)) {
						Log.d(TAG, "existe la ruta");
					} else {
						Log.d(TAG, "no existe la ruta, se elimina");
						concessionRouteExtendeds.remove(i);
						listContent.remove(i);
					}
				}
			}

			// With no routes left, the text is cleared, so returnResult finishes without setting a
			// result.
			if (concessionRouteExtendeds.size() == 0) {
				autoComplete.setText("");
				Toast.makeText(this, R.string.error_wrong_origin_destiny_route, Toast.LENGTH_LONG).show();
				returnResult();
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_wrong_origin_destiny_route_parse, Toast.LENGTH_LONG).show();
		}
	}

	private void returnResult() {
		String result = autoComplete.getText().toString().trim();

		// Empty text finishes with no result set, so the caller receives RESULT_CANCELED.
		if (result.length() == 0) {
			finish();
		} else if (result.equalsIgnoreCase(TEXT_SELECT_BLANK)) {
			autoComplete.setText("");

			Intent intent = new Intent();
			intent.putExtra("content", "");
			if (field == FIELD_CITIES || field == FIELD_CONCESSION_CITIES) {
				intent.putExtra("cityCode", 0);
			} else if (field == FIELD_CONCESSION_ROUTES_FILTER) {
				intent.putExtra("routeCode", 0);
			}

			hideKeyboard();
			setResult(RESULT_OK, intent);
			finish();
		} else if (!containsCaseInsensitive(result, listContent)) {
			Toast.makeText(this, R.string.warning_wrong_field, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent();
			intent.putExtra("content", result);

			// Obtenemos el código de la localidad o de la ruta
			if (field == FIELD_CITIES || field == FIELD_CONCESSION_CITIES) {
				int cityCode = getCityCode(result);
				// getCityCode has already shown its warning; the activity stays open.
				if (cityCode == -1) {
					return;
				}

				intent.putExtra("cityCode", cityCode);
			} else if (field == FIELD_CONCESSION_ROUTES) {
				String routeCode = getRouteCode(result);
				if (routeCode == null) {
					return;
				}

				intent.putExtra("routeCode", routeCode);
			}

			hideKeyboard();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(autoComplete.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Scans in ascending code order, so when two cities share a name the lowest code wins.
	 */
	private int getCityCode(String name) {
		for (int code : cities.keySet()) {
			if (cities.get(code).equalsIgnoreCase(name)) {
				return code;
			}
		}

		Toast.makeText(this, R.string.warning_wrong_city, Toast.LENGTH_LONG).show();
		return -1;
	}

	/**
	 * Scans in ascending route-code order; the first route whose name matches is returned.
	 */
	private String getRouteCode(String name) {
		for (String route : concessionRoutes.keySet()) {
			if (concessionRoutes.get(route).equalsIgnoreCase(name)) {
				return route;
			}
		}

		Toast.makeText(this, R.string.warning_wrong_route, Toast.LENGTH_LONG).show();
		return null;
	}

	/**
	 * Only the list entries are trimmed; strToCompare is used as given, and returnResult passes
	 * trimmed text.
	 */
	public boolean containsCaseInsensitive(String strToCompare, List<String> list) {
		for (String string : list) {
			if (string.trim().equalsIgnoreCase(strToCompare)) {
				return true;
			}
		}
		return false;
	}

}
