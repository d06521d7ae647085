/*
 * Lets a driver pick an origin city, a destination city and a route through an autocomplete
 * screen, keeping each field's numeric id next to its text and filling the other fields from the
 * local database when a choice leaves one route. On confirm the trip is built, a progress dialog
 * is shown and a server date request is sent. The reply decides between saving the trip with a
 * TripDate record and showing a validation error dialog. A server reply passes when device and
 * server clocks differ by at most five minutes. A failed request passes when the device clock is
 * not earlier than any stored trip date. originId, destinyId and routeId are shared by the
 * autocomplete results, the route completion helpers and buildTrip.
 */
package es.ralrenor.sirde.fragments.driver;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.MyDatePickerDialog;
import es.ralrenor.sirde.dialogs.MyTimePickerDialog;
import es.ralrenor.sirde.dialogs.ProgressDialogFragment;
import es.ralrenor.sirde.dialogs.ValidationTripErrorDialog;
import es.ralrenor.sirde.model.ConcessionRouteExtended;
import es.ralrenor.sirde.model.TripDate;
import es.ralrenor.sirde.requests.CustomRequestQueue;
import es.ralrenor.sirde.requests.ServerDateRequest;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class OriginDestinyFragment extends TripSettingsFragment implements View.OnClickListener, MyTimePickerDialog.MyTimePickerDialogListener,
		MyDatePickerDialog.MyDatePickerDialogListener, ServerDateRequest.ServerDateRequestListener {
	private EditText editOrigin;
	private EditText editDestiny;
	private EditText editRoute;
	/**
	 * Ids of the chosen origin and destination cities: 0 until chosen or after the route is
	 * cleared, and -1 when an autocomplete result carries no cityCode.
	 */
	private long originId;
	private long destinyId;
	/**
	 * Route id from the route autocomplete or from completeFieldRoute; it is reset to -1 when an
	 * origin or destination selection comes back empty.
	 */
	private long routeId;
	private static final String TAG = "OriginDestinyFragment";
	/**
	 * Largest allowed gap between the device and server clocks, in milliseconds: 300000 ms is five
	 * minutes.
	 */
	private static long TIME_DIF_DATES = 300000;
	/**
	 * Zero-pads ids to nine digits for buildTrip, so 4512 becomes 000004512.
	 */
	DecimalFormat formatter = new DecimalFormat("000000000");
	
	/**
	 * Request codes sent with startActivityForResult and matched in onActivityResult to tell which
	 * field a result belongs to.
	 */
	public static final int REQUEST_ORIGIN = 0;
	public static final int REQUEST_DESTINY = 1;
	public static final int REQUEST_ROUTE = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trip_origin_destiny, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here, once the layout from onCreateView is attached; a loaded
		// currentTrip refills only the origin and destination text, not the route or the ids.
		editOrigin = (EditText) getView().findViewById(R.id.edit_origin);
		editDestiny = (EditText) getView().findViewById(R.id.edit_destiny);
		editRoute = (EditText) getView().findViewById(R.id.edit_route);
		editOrigin.setOnClickListener(this);
		editDestiny.setOnClickListener(this);
		editRoute.setOnClickListener(this);
		
		if (currentTrip != null) {
			editOrigin.setText(currentTrip.getOrigin());
			editDestiny.setText(currentTrip.getDestiny());
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_set_route) {
			// The route is checked before origin and destination, so with all three empty the
			// route message is the one shown.
			if (editRoute.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.error_wrong_origin_destiny_route_to_continue, Toast.LENGTH_LONG).show();
			} else if (editOrigin.getText().toString().isEmpty() || editDestiny.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.warning_empty_origin_destiny, Toast.LENGTH_LONG).show();
			} else {
				// The trip is built before the server date request, but it is saved only once
				// onServerDateSuccess or onServerDateError accepts the date.
				buildTrip();
				FragmentManager fragmentManager = getFragmentManager();
		    	ProgressDialogFragment progressDialog = new ProgressDialogFragment();
		        Bundle bundle = new Bundle();
		        bundle.putInt("message", R.string.validate_trip);
		        progressDialog.setArguments(bundle);
		        // This tag must match the one closeProgressDialog searches for, or the dialog
		        // would stay open after the reply.
		        progressDialog.show(fragmentManager, "ProgressDialogFragment");
		        launchServerDateRequest();
			}
		} else if (v.getId() == R.id.edit_origin) {
			setCity(REQUEST_ORIGIN, editOrigin.getText().toString());
		} else if (v.getId() == R.id.edit_destiny) {
			setCity(REQUEST_DESTINY, editDestiny.getText().toString());
		} else if (v.getId() == R.id.edit_route) {
			setRoute(REQUEST_ROUTE, editRoute.getText().toString());
		} else {
			// Any other clicked view is handled by TripSettingsFragment.
			super.onClick(v);
		}
	}
	
	@Override
	protected void buildTrip() {
		// The parent fills its own fields first; then come the origin and destination text and the
		// padded ids.
		super.buildTrip();
		currentTrip.setOrigin(editOrigin.getText().toString());
		currentTrip.setDestiny(editDestiny.getText().toString());
        // Se configuran los ids de origen y destino con un formato determinado (longitud de 9)
		currentTrip.setOriginId(formatter.format(originId));
		currentTrip.setDestinyId(formatter.format(destinyId));
	}
	
	private void setCity(int request, String content) { 
		Intent intent = new Intent(getActivity(), AutocompleteActivity.class);
		// With the concession-city input type, the search is tied to concession cities and told
		// whether it is for the origin (0) or the destination (1); otherwise any city can be
		// picked.
		if (PreferenceUtils.getIntPreference(getActivity(), "tipo_entrada_rutas") == PreferenceUtils.ROUTE_INPUT_TYPE_CONCESSION_CITY) {
			// Searching guided by an input route
			intent.putExtra("field", AutocompleteActivity.FIELD_CONCESSION_CITIES);

			// Type to define origin or destiny
			if (request == REQUEST_ORIGIN) {
				intent.putExtra("type", 0);
			} else {
				intent.putExtra("type", 1);
			}
		} else {
			// Searching freely
			intent.putExtra("field", AutocompleteActivity.FIELD_CITIES);
		}
        // The current text is passed so the autocomplete opens with it; the request code comes
        // back as requestCode in onActivityResult.
        intent.putExtra("content", content);
		startActivityForResult(intent, request);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}
	
	private void setRoute(int request, String content) {
		Intent intent = new Intent(getActivity(), AutocompleteActivity.class);
		intent.putExtra("field", AutocompleteActivity.FIELD_CONCESSION_ROUTES_FILTER);
		intent.putExtra("content", content);

		String originCityString = editOrigin.getText().toString();
		String destinyCityString = editDestiny.getText().toString();

		// Adding filters to the autocomplete activity
		if (originCityString.length() > 0) {
			intent.putExtra("originCityFilterRoute", originCityString);
			intent.putExtra("originCityIdFilterRoute", String.valueOf(originId));
		}
		if (destinyCityString.length() > 0) {
			intent.putExtra("destinyCityFilterRoute", destinyCityString);
			intent.putExtra("destinyCityIdFilterRoute", String.valueOf(destinyId));
		}
		
		startActivityForResult(intent, request);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled autocomplete leaves every field and id unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// Se obtiene el id seleccionado
			int cityId = data.getIntExtra("cityCode", -1);
			int routeId = data.getIntExtra("routeCode", -1);				
			// Se obtiene el texto completo de la ciudad seleccionada
			String selectedCityString = data.getStringExtra("content");
			
			// Changing an end clears the route, since the old one may not join the new pair; an
			// empty selection resets routeId to -1, and otherwise completeFieldRoute looks for a
			// single matching route.
			if (requestCode == REQUEST_ORIGIN) {
				originId = cityId;
				editOrigin.setText(selectedCityString);
				// Borrar el campo de ruta
				editRoute.setText("");
				if (selectedCityString.isEmpty()) {
					this.routeId = -1;
				} else {
					// Se intenta completar el campo de ruta
					completeFieldRoute();
				}
			} else if (requestCode == REQUEST_DESTINY) {
				destinyId = cityId;
				editDestiny.setText(selectedCityString);
				// Borrar el campo de ruta
				editRoute.setText("");
				if (selectedCityString.isEmpty()) {
					this.routeId = -1;
				} else {
					// Se intenta completar el campo de ruta
					completeFieldRoute();
				}
			} else if (requestCode == REQUEST_ROUTE) {
				// Both ends are cleared only when routeCode is exactly 0 and the text is empty;
				// any other result fills origin and destination from the chosen route.
				this.routeId = routeId;
				editRoute.setText(selectedCityString);
                // Si se borra el texto, se borran origen y destino
                if (this.routeId == 0 && (selectedCityString == null || selectedCityString.length() == 0)) {
                    editDestiny.setText("");
                    editOrigin.setText("");
                    this.destinyId = 0;
                    this.originId = 0;
                } else {
                    completeFieldOriginDestiny();
                }
			}
		}
	}
	
	/**
	 * Queries the routes joining originId and destinyId and fills the route field only when
	 * exactly one matches; zero or several leave it empty, as onActivityResult already cleared it.
	 * With both ids nonzero only the text is set and routeId keeps its value; with one id still 0
	 * the single match also sets routeId. An id of -1 counts as nonzero.
	 */
	private void completeFieldRoute() {
		
		ArrayList<ConcessionRouteExtended> listRoutesExtended = 
				((FomentoApplication) (getActivity().getApplicationContext())).getDatabase().
					getRoutesExtendedByEndpoints(originId, destinyId);
		
		if (this.originId != 0 && this.destinyId != 0) {
			if (listRoutesExtended != null && listRoutesExtended.size() == 1) {
				editRoute.setText(listRoutesExtended.get(0).
						getRouteExtendedName());
			}
		} else if (listRoutesExtended != null && listRoutesExtended.size() == 1) {
			editRoute.setText(listRoutesExtended.get(0).
					getRouteExtendedName());
			this.routeId = listRoutesExtended.get(0).getId();
		}
	}
	
	/**
	 * Matches routes by text over every stored route, splitting each origin-destination name at
	 * its first dash into two ends. With both fields filled, it keeps routes whose ends appear in
	 * the texts in either order; with one field filled, it keeps routes whose name contains that
	 * text. A single survivor fills the route and, in the one-field case, also the other end and
	 * its id. Exceptions, such as one from a name without a dash, are only logged.
	 */
	private void completeFieldRouteOLD() {
		MySQLiteHelper database = ((FomentoApplication) (getActivity().getApplicationContext())).getDatabase();
		ArrayList<ConcessionRouteExtended> listRoutesExtended = database.getRoutesExtended();
		String origin = editOrigin.getText().toString();
		String destiny = editDestiny.getText().toString();
			
		try {
			if (origin != null && !origin.equals("") && destiny != null && !destiny.equals("")) {
				// The list is walked backwards so that remove(i) does not shift entries not yet
				// visited.
				for (int i = listRoutesExtended.size()-1; i >= 0; i--) {
					String originExtended = 
							listRoutesExtended.get(i).
							getRouteExtendedOriginDestinyName().
							substring(0, 
									listRoutesExtended.get(i).
									getRouteExtendedOriginDestinyName().indexOf("-"));
					
					String destinyExtended = 
							listRoutesExtended.get(i).
							getRouteExtendedOriginDestinyName().
							substring((listRoutesExtended.get(i).
									getRouteExtendedOriginDestinyName().indexOf("-")+1));
					
					if (origin.contains(originExtended)) {
						if (!destiny.contains(destinyExtended)) {
							listRoutesExtended.remove(i);
						}
					} else if (origin.contains(destinyExtended)) {
						if (!destiny.contains(originExtended)) {
							listRoutesExtended.remove(i);
						}
					} else {
						listRoutesExtended.remove(i);
					}
				}
				
				if (listRoutesExtended.size() == 1) {
					editRoute.setText(listRoutesExtended.get(0).
							getRouteExtendedName());
				}
			} else if (origin != null || destiny != null) {
				// Se van borrando las líneas que no contengan las ciudades de origen o destino
				for (int i = listRoutesExtended.size()-1; i >= 0; i--) {
					if (origin != null && !origin.equals("") && 
							listRoutesExtended.get(i).
								getRouteExtendedOriginDestinyName().contains(origin)) {
						Log.d(TAG, "existe la ruta");
					} else if (destiny != null && !destiny.equals("") && 
							listRoutesExtended.get(i).
								getRouteExtendedOriginDestinyName().contains(destiny)) {
						Log.d(TAG, "existe la ruta");
					} else {
						Log.d(TAG, "no existe la ruta, se elimina");
						listRoutesExtended.remove(i);
					}
				}
				
				if (listRoutesExtended.size() == 1) {
					editRoute.setText(listRoutesExtended.get(0).
							getRouteExtendedName());
					String originExtended = 
							listRoutesExtended.get(0).
							getRouteExtendedOriginDestinyName().
							substring(0, 
									listRoutesExtended.get(0).
									getRouteExtendedOriginDestinyName().indexOf("-"));
			
					String destinyExtended = 
							listRoutesExtended.get(0).
							getRouteExtendedOriginDestinyName().
							substring((listRoutesExtended.get(0).
									getRouteExtendedOriginDestinyName().indexOf("-")+1));
			
					// Example: with origin Y and a lone route named X-Y, Y does not equal the
					// first end X, so the destination becomes X.
					if (origin != null && !origin.equals("")) {
						if (originExtended.equals(origin)) {
							TreeMap<Integer, String> auxMap = database.getConcessionCityByName(destinyExtended);
							editDestiny.setText(destinyExtended);
							this.destinyId = getCityCode(auxMap,destinyExtended);
						} else {
							TreeMap<Integer, String> auxMap = database.getConcessionCityByName(originExtended);
							editDestiny.setText(originExtended);
							this.destinyId = getCityCode(auxMap,originExtended);
						}
					} else if (destiny != null && !destiny.equals("")) {
						if (destinyExtended.equals(destiny)) {
							TreeMap<Integer, String> auxMap = database.getConcessionCityByName(originExtended);
							editOrigin.setText(originExtended);
							this.originId = getCityCode(auxMap,originExtended);
						} else {
							TreeMap<Integer, String> auxMap = database.getConcessionCityByName(destinyExtended);
							editOrigin.setText(destinyExtended);
							this.originId = getCityCode(auxMap,destinyExtended);
						}
					}
				}
			} 
		} catch (Exception e) {
			Log.d(TAG,"error");
		}
	}
	
	/**
	 * Fills origin and destination from the route whose name exactly matches the route text,
	 * splitting its origin-destination name at the first dash; the name must contain a dash, or
	 * substring throws. The route is reversed when the current origin equals the second end or the
	 * destination equals the first. Example: the name X-Y with origin Y gives origin Y and
	 * destination X, while with both fields empty it gives origin X and destination Y. Nothing
	 * changes when no route matches.
	 */
	private void completeFieldOriginDestiny() {
		
		MySQLiteHelper database = ((FomentoApplication) (getActivity().getApplicationContext())).getDatabase(); 
		ConcessionRouteExtended selectedRouteExtended = database.getRouteExtendedByName(editRoute.getText().toString());
		
		if (selectedRouteExtended != null && selectedRouteExtended.
					getRouteExtendedOriginDestinyName() != null) {
			String nameLine = selectedRouteExtended.getRouteExtendedOriginDestinyName();
			String nameLineStart = nameLine.substring(0,nameLine.indexOf("-"));
			String nameLineEnd = nameLine.substring(nameLine.indexOf("-")+1);
			String origin = editOrigin.getText().toString();
			String destiny = editDestiny.getText().toString();
			
			// Obtenemos la tabla de búsqueda id->nombre para cada ciudad
			TreeMap<Integer, String> auxMapStart = database.getConcessionCityByName(nameLineStart);			
			TreeMap<Integer, String> auxMapEnd = database.getConcessionCityByName(nameLineEnd);	
			if ((!origin.isEmpty() && nameLineEnd.equals(origin)) ||
					(!destiny.isEmpty() && nameLineStart.equals(destiny))) {
				editOrigin.setText(nameLineEnd);
				// An id becomes -1 when the city's name is not found in its lookup map.
				originId = getCityCode(auxMapEnd,nameLineEnd);
				editDestiny.setText(nameLineStart);
				destinyId = getCityCode(auxMapStart,nameLineStart);	
			} else {
				editOrigin.setText(nameLineStart);
				originId = getCityCode(auxMapStart,nameLineStart);	
				editDestiny.setText(nameLineEnd);
				destinyId = getCityCode(auxMapEnd,nameLineEnd);
			}
		}
	}

	/**
	 * Scans the keys in ascending order and returns the first whose name equals cityName ignoring
	 * case, or -1 when none does, as with an empty map.
	 */
	private int getCityCode(TreeMap<Integer, String> cityMap, String cityName) {
		for (int code : cityMap.keySet()) {
			if (cityMap.get(code).equalsIgnoreCase(cityName)) {
				return code;
			}
		}
		return -1;
	}

	/**
	 * The reply arrives asynchronously in onServerDateSuccess or onServerDateError on this
	 * fragment.
	 */
	private void launchServerDateRequest() {
		ServerDateRequest serverDateRequest = new ServerDateRequest(getActivity(), this) ;
		CustomRequestQueue.getInstance(getActivity()).addToRequestQueue(serverDateRequest);
	}

	@Override
	public void onServerDateSuccess(Object object) {
		Log.d(TAG, object.toString());
		// A reply that comes after the user has left the screen has no form to go back to.
		if (!isAdded()) return;
		closeProgressDialog();
		// The reply text is read as a long timestamp; a non-numeric reply throws
		// NumberFormatException here.
		if (!isCorrectTripResponseOkServer(Long.parseLong(object.toString()))) {
			// Error in the trip date --> differences between server date and device date are major than TIME_DIF_DATES
			Date currentDate = DateUtils.getDateWithTimeZone();
			Date dateRequested =  DateUtils.convertFromLongToDateFormatDateWithTimeZone(Long.parseLong(object.toString()));
			// The gap is shown in whole minutes, truncated: a 420000 ms gap of seven minutes is
			// passed as 7. Only gaps over 300000 ms reach this branch.
			long timeDif = (currentDate.getTime()>=dateRequested.getTime())?currentDate.getTime()-dateRequested.getTime():dateRequested.getTime()-currentDate.getTime();
			showValidationErrorDateDialog(ValidationTripErrorDialog.VALIDATION_ERROR_SERVER_COMPARE, 
					String.valueOf(timeDif/60000));
		} else {
			// Correct trip
			saveTripAndDate();
		}
	}
	
	// Connection with server lost
	@Override
	public void onServerDateError(VolleyError error) {
		if (!isAdded()) return;
		closeProgressDialog();
		
		// With no server time, the device clock is only compared with stored trip dates, and the
		// error dialog gets an empty minute count.
		if (!isCorrectTripOfflineOrErrorServer()) {
			// Error in the trip date --> the device date is earlier than one of the last TripDates stored in database
			showValidationErrorDateDialog(ValidationTripErrorDialog.VALIDATION_ERROR_LAST_DATE_TRIP_COMPARE, 
					"");
		} else {
			// Correct trip
			saveTripAndDate();
		}
	}
	
	/**
	 * The error code and the minute text go into the dialog's arguments; timeDif is empty for the
	 * offline check.
	 */
	private void showValidationErrorDateDialog(int validation, String timeDif) {
		ValidationTripErrorDialog dialog = new ValidationTripErrorDialog();
		FragmentManager fragmentManager = getFragmentManager();
	    Bundle bundle = new Bundle();
	    bundle.putInt("validation_error_code", validation);
	    bundle.putString("validation_error_diff_in_minutes", timeDif);
	    dialog.setArguments(bundle);
		dialog.show(fragmentManager, ValidationTripErrorDialog.DIALOG_NAME);
	}
	
	/**
	 * saveTrip runs first; then a TripDate holding the current time and the trip id, cast to int,
	 * is added to the database.
	 */
	private void saveTripAndDate() {
		saveTrip(); 
		MySQLiteHelper database = ((FomentoApplication) (getActivity().getApplicationContext())).getDatabase();
		TripDate tripDate = new TripDate(DateUtils.getCurrentTimeDate(), (int)currentTrip.getTripId());
		database = ((FomentoApplication) (getActivity().getApplicationContext())).getDatabase();
		database.addTripDate(tripDate);
		Log.d(TAG, "trip : " + currentTrip.getTripId());
	}

	private void closeProgressDialog() {
		// Nothing happens when no dialog with that tag is shown.
		ProgressDialogFragment progressDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("ProgressDialogFragment");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Compares the absolute gap between device and server time, and a gap equal to TIME_DIF_DATES
	 * still passes. Example: 12:00:00 against 12:04:59 is 299000 ms and is accepted; 12:00:00
	 * against 12:06:00 is 360000 ms and is rejected.
	 */
	private boolean isCorrectTripResponseOkServer(Long dataServer) {
		boolean isCorrect = false;
		long timeDif = 0;
		Date currentDate = DateUtils.getDateWithTimeZone();
		Date dateRequested = DateUtils.convertFromLongToDateFormatDateWithTimeZone(dataServer);
		Log.d(TAG,"currentDate : " + currentDate);
		Log.d(TAG,"serverDate  : " + dateRequested);
		
		timeDif = (currentDate.getTime()>=dateRequested.getTime())?currentDate.getTime()-dateRequested.getTime():dateRequested.getTime()-currentDate.getTime();
		
		if (timeDif <= TIME_DIF_DATES) {
			isCorrect = true;
		}
		return isCorrect;
	}
	
	/**
	 * True when no dates are returned; false once the current date is earlier than any returned
	 * date, though the loop still visits and logs every entry.
	 */
	private boolean isCorrectTripOfflineOrErrorServer() {
		boolean isCorrect = true;
		MySQLiteHelper database = ((FomentoApplication) (getActivity().getApplicationContext())).getDatabase();
		ArrayList<String> listTripDates = database.getLastThreeTripDate();
		if (listTripDates.size() > 0) {
			Date currentDate = DateUtils.getCurrentTimeDate();
			for (int i=0;i<listTripDates.size();i++) {
				Log.d(TAG,listTripDates.get(i));
				Date tripDate = DateUtils.convertFromStringToDateFormatDate(listTripDates.get(i));
				if (currentDate.compareTo(tripDate) < 0) {
					isCorrect = false;
				}
			}
		}
		return isCorrect;
	}
}
