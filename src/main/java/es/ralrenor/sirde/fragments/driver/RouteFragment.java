/*
 * Lets the driver pick a single route through the autocomplete screen and saves the trip directly
 * on confirm, with no server date check. The route name and its code are kept from the
 * autocomplete result until buildTrip copies them into the trip.
 */
package es.ralrenor.sirde.fragments.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.dialogs.MyDatePickerDialog;
import es.ralrenor.sirde.dialogs.MyTimePickerDialog;

public class RouteFragment extends TripSettingsFragment implements View.OnClickListener, MyTimePickerDialog.MyTimePickerDialogListener, MyDatePickerDialog.MyDatePickerDialogListener {
	private EditText editRoute;
	/**
	 * The loaded trip's route id, or null without one, until a route is chosen in the autocomplete.
	 */
	private String routeCode;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trip_route, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {	
		super.onActivityCreated(savedInstanceState);
		editRoute = (EditText) getView().findViewById(R.id.edit_route);
		
		editRoute.setOnClickListener(this);
		
		if (currentTrip != null) {
			editRoute.setText(currentTrip.getRouteName());
			// Keeps the loaded trip's raw route id, so saving without picking again preserves it.
			routeCode = currentTrip.getRouteIdRaw();
		}
	}
	
	@Override
	public void onClick(View v) {
		// An empty route shows a warning; otherwise the trip is built and saved straight away.
		if (v.getId() == R.id.button_set_route) {
			if (editRoute.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.warning_empty_route, Toast.LENGTH_LONG).show();
			} else {
				buildTrip();
				saveTrip();    
			}
		} else if (v.getId() == R.id.edit_route) {
			// Abrir el autocompletado de rutas con el texto actual
			String routeName = editRoute.getText().toString();
		
			Intent intent = new Intent(getActivity(), AutocompleteActivity.class);
			intent.putExtra("field", AutocompleteActivity.FIELD_CONCESSION_ROUTES);
		
			intent.putExtra("content", routeName);	
		
			// Request code 0 is not checked on return, so any OK result is taken as a route
			// choice.
			startActivityForResult(intent, 0);
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);			
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void buildTrip() {
		super.buildTrip();
		currentTrip.setRouteName(editRoute.getText().toString());
		currentTrip.setRouteId(routeCode);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			
			// Obtenemos el texto
			String selectedRouteString = data.getStringExtra("content");
			editRoute.setText(selectedRouteString);
			// Here the code is read as a String extra; when it is absent it becomes null and
			// buildTrip stores it that way.
			routeCode = data.getStringExtra("routeCode");
		}
	}

}
