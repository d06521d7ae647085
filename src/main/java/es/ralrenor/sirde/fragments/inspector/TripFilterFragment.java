/*
 * Builds a trip query from an optional since date, until date and route, runs it against the local
 * database and opens TripListFragment with the results. Both dates come from the same date picker
 * dialog. The dialog is told which field it serves through its arguments and hands that field id
 * back to onDateSet. The route comes from the autocomplete screen through onActivityResult. With
 * no filter set, all trips are loaded.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.MyDatePickerDialog;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TripFilterFragment extends Fragment implements View.OnClickListener, MyDatePickerDialog.MyDatePickerDialogListener {

	private EditText editSinceDate;
	private EditText routes;
	private EditText editUntilDate;
	/**
	 * Formatted bounds for departure_date; each stays null until a date is picked, and a null
	 * bound leaves its condition out.
	 */
	private String stringSinceDate;
	private String stringUntilDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trip_filter, container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getView().findViewById(R.id.button_filter_trip).setOnClickListener(this);
		editSinceDate= (EditText) this.getView().findViewById(R.id.edit_departure_date);
		editSinceDate.setOnClickListener(this);
		editUntilDate= (EditText) this.getView().findViewById(R.id.edit_until_date);
		editUntilDate.setOnClickListener(this);
		routes = (EditText) this.getView().findViewById(R.id.editRouteFilter);
		routes.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Set once any condition is added, so that later conditions are joined with AND.
		boolean hasWhere = false;
		if(v.getId() == R.id.edit_departure_date) {
			showDateDialog(R.id.edit_departure_date);
		}else if(v.getId() == R.id.edit_until_date) {
			showDateDialog(R.id.edit_until_date);
		}else if(v.getId() == R.id.editRouteFilter) {
			Intent intent = new Intent(getActivity(),AutocompleteActivity.class);
			intent.putExtra("field", AutocompleteActivity.FIELD_ROUTES);
			intent.putExtra("content", routes.getText().toString());
			// Request code 0 is enough here, because the route is the only field filled from a
			// result.
			startActivityForResult(intent,0);
			getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

		}else if(v.getId() == R.id.button_filter_trip) {
			// Example: a since date and route L1 give "SELECT * FROM trips WHERE departure_date
			// >=?  AND route_name=? " with the values [since, L1]. Placeholders and values are
			// always appended in the same order.
			StringBuffer sb = new StringBuffer("SELECT * FROM trips");
			ArrayList<String> bindValues = new ArrayList<String>();
			if(stringSinceDate != null) {
				sb.append(" WHERE departure_date >=? ");
				bindValues.add(stringSinceDate);
				hasWhere = true;
			}
			if(stringUntilDate != null) {
				if(hasWhere) {
					sb.append(" AND departure_date <=? ");
				}else {
					sb.append(" WHERE departure_date <=? ");
				}
				bindValues.add(stringUntilDate);
				hasWhere = true;
			}
			String route = routes.getText().toString();
			if(route != null && route.length()>0) {
				if(hasWhere) {
					sb.append(" AND route_name=? ");
				}else {
					sb.append(" WHERE route_name=? ");
				}
				bindValues.add(route);
			}
			
			MySQLiteHelper database = ((FomentoApplication) this.getActivity().getApplication()).getDatabase();
			ArrayList<Trip> trips;
			if(bindValues.size() > 0) {
				trips = database.getFilteredTrips(sb.toString(), bindValues.toArray(new String[bindValues.size()]));
			}else {
				trips = database.getTrips();
			}
			if(trips!= null && trips.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("trips", trips);
				Fragment frag = new TripListFragment();
				frag.setArguments(bundle);
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.replace(R.id.info_fragment_container, frag);
				trans.addToBackStack(null);
				trans.commit();
			}else {
				Toast.makeText(this.getActivity(), R.string.no_trips_found, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The fieldId placed in the arguments comes back through onDateSet, so the picked date lands
	 * in the field that was tapped.
	 */
	private void showDateDialog(int fieldId) {
		FragmentManager fm = getFragmentManager();	    
		MyDatePickerDialog datePickerFrag = new MyDatePickerDialog();
		datePickerFrag.setTargetFragment(this, 0);
		Bundle bundle = new Bundle();
		bundle.putInt("fieldId", fieldId);					
		datePickerFrag.setArguments(bundle);
		datePickerFrag.show(fm, "MyDatePickerDialog");


	}
	
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth, int fieldId) {
		Calendar calendar = Calendar.getInstance();
		if(fieldId == R.id.edit_departure_date) {
			// The since bound starts at 00:00:00 and the until bound ends at 23:59:59, so both
			// chosen days count whole; picking the same day for both keeps just that day.
			calendar.set(year,monthOfYear,dayOfMonth, 0, 0 , 0);
			stringSinceDate = DateUtils.getFormattedTime(calendar);
			editSinceDate.setText(DateUtils.getStringFormattedDate(year,monthOfYear,dayOfMonth));
		}else if(fieldId == R.id.edit_until_date) {
			calendar.set(year,monthOfYear,dayOfMonth,23,59,59);
			stringUntilDate = DateUtils.getFormattedTime(calendar);
			editUntilDate.setText(DateUtils.getStringFormattedDate(year,monthOfYear,dayOfMonth));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// A cancelled pick leaves the route field unchanged.
		if (resultCode == activity.RESULT_OK) {
			String content = data.getStringExtra("content");
			// Only the shown text is stored; onClick reads the route back from this field when
			// building the query.
			routes.setText(content);
		}
	}
}
