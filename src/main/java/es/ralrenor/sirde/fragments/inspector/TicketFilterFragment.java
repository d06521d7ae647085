/*
 * Collects ticket filters from a form, queries the local database in two steps and opens a ticket
 * list with the matches. Tapping a text field launches an autocomplete screen, and its answer
 * comes back through onActivityResult, told apart by request code. The since date comes from a
 * date picker dialog that calls onDateSet. Origin and destination also keep a numeric city code
 * next to the shown text. When the filter button is pressed, route and plate select the trips
 * first, and the ticket query then nests that trip query as a subquery and adds the date, city,
 * concession and ticket conditions.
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
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class TicketFilterFragment extends Fragment implements View.OnClickListener, MyDatePickerDialog.MyDatePickerDialogListener {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
	 * field the returned text belongs to, so each must stay distinct.
	 */
	public static final int REQUEST_ORIGIN = 0;
	public static final int REQUEST_DESTINY = 1;
	public static final int REQUEST_PLATE = 2;
	public static final int REQUEST_ROUTE = 3;
	public static final int REQUEST_VAC = 4;
	public static final int REQUEST_TICKET_ID = 5;
	private EditText sinceDate;
	private EditText editOrigin;
	private EditText editDestiny;
	private EditText concessions;
	private EditText routes;
	private EditText plateNumbers;
	private EditText ticketIds;

	/**
	 * Since bound in the format DateUtils.getFormattedTime gives, set only by onDateSet; while
	 * null or empty, no departure_date condition is added.
	 */
	private String selectedSince;

	/**
	 * City code picked for the origin; -1 means none was chosen and leaves the origin condition
	 * out of the ticket query. destinyId follows the same rule.
	 */
	private long originId = -1;
	
	private long destinyId = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ticket_filter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because getView returns the inflated layout only after
		// onCreateView has returned.
		concessions = (EditText) this.getView().findViewById(R.id.editConcessionFilter);
		routes = (EditText) this.getView().findViewById(R.id.editRouteFilter);
		plateNumbers = (EditText) this.getView().findViewById(R.id.editPlateFilter);
		ticketIds = (EditText) this.getView().findViewById(R.id.editTicketId);
		sinceDate = (EditText) this.getView().findViewById(R.id.edit_departure_date);
		editOrigin = (EditText) this.getView().findViewById(R.id.edit_origin);
		editDestiny = (EditText) this.getView().findViewById(R.id.edit_destiny);
		this.getView().findViewById(R.id.button_filter_ticket).setOnClickListener(this);
		// Each text field opens a picker on click rather than taking typed input; onClick
		// dispatches by view id.
		sinceDate.setOnClickListener(this);
		editOrigin.setOnClickListener(this);
		editDestiny.setOnClickListener(this);
		concessions.setOnClickListener(this);
		routes.setOnClickListener(this);
		plateNumbers.setOnClickListener(this);
		ticketIds.setOnClickListener(this);
	}



	@Override
	public void onClick(View v) {
		ArrayList<Ticket> tickets;
		// Tracks whether the trip query already has a WHERE, so that a later condition is joined
		// with AND instead.
		boolean hasWhere = false;
		if(v.getId() == R.id.edit_departure_date) {
			showDateDialog();
		}else if(v.getId() == R.id.edit_origin) {
			setContent(REQUEST_ORIGIN, editOrigin.getText().toString(),AutocompleteActivity.FIELD_CITIES);

		}else if(v.getId() == R.id.edit_destiny) {
			setContent(REQUEST_DESTINY, editDestiny.getText().toString(),AutocompleteActivity.FIELD_CITIES);

		}else if(v.getId() == R.id.editConcessionFilter) {
			setContent(REQUEST_VAC, concessions.getText().toString(),AutocompleteActivity.FIELD_VACS);
		}else if(v.getId() == R.id.editPlateFilter) {
			setContent(REQUEST_PLATE, plateNumbers.getText().toString(),AutocompleteActivity.FIELD_PLATES);

		}else if(v.getId() == R.id.editRouteFilter) {
			setContent(REQUEST_ROUTE, routes.getText().toString(),AutocompleteActivity.FIELD_ROUTES);

		}else if(v.getId() == R.id.editTicketId) {
			setContent(REQUEST_TICKET_ID, ticketIds.getText().toString(),AutocompleteActivity.FIELD_TICKETS);

		}else if(v.getId() == R.id.button_filter_ticket) {
			// Route and plate are the only conditions on the trips table; the other filters apply
			// to tickets below.
			StringBuffer expeditionWhere = new StringBuffer("SELECT * FROM trips");
			ArrayList<String> bindValues = new ArrayList<String>();
			String route = routes.getText().toString();
			if(route != null && route.length()>0) {
				expeditionWhere.append(" WHERE route_name=? ");
				bindValues.add(route);
				hasWhere = true;
			}
			String plate = plateNumbers.getText().toString();
			if(plate != null && plate.length()>0) {
				if(hasWhere) {
					expeditionWhere.append(" AND provider_plate_number=? ");
				}else {
					expeditionWhere.append(" WHERE provider_plate_number=? ");
				}
				bindValues.add(plate);
			}
			
			// First get the trips that meet the filter requisites
			MySQLiteHelper database = ((FomentoApplication) this.getActivity().getApplication()).getDatabase();
			ArrayList<Trip> trips;
			// With no route or plate, all trips are loaded, and the trip query stays a bare SELECT
			// that becomes an unfiltered subquery below.
			if(bindValues.size() > 0) {
				trips = database.getFilteredTrips(expeditionWhere.toString(), bindValues.toArray(new String[bindValues.size()]));
			}else {
				trips = database.getTrips();
			}
			// An empty trip result ends here with a toast, because no ticket could match.
			if(trips!= null && trips.size() > 0) {
				// The trip ids come from the same trip query as a subquery, so bindValues keeps
				// the trip filter's values, bound in the same order as their placeholders there.
				StringBuffer sb = new StringBuffer("SELECT * FROM tickets WHERE expedition_id IN (");
				// Example: route L1 and plate 1234AB give "... expedition_id IN (SELECT _id FROM
				// trips WHERE route_name=? AND provider_plate_number=? )" with the values [L1,
				// 1234AB]. A since date then appends " AND departure_date >= ?" and adds its value
				// third.
				sb.append(expeditionWhere.toString().replace("SELECT * FROM trips", "SELECT _id FROM trips"));
				sb.append(")");
				if(selectedSince != null && selectedSince.length() > 0) {
					sb.append(" AND departure_date >= ? ");
					bindValues.add(selectedSince);
				}
				// Origin and destination are compared by the stored city codes, not by the city
				// names shown in the fields.
				if(originId != -1) {
					sb.append(" AND origin = ? ");
					bindValues.add(String.valueOf(originId));
				}
				if(destinyId != -1) {
					sb.append(" AND destiny = ? ");
					bindValues.add(String.valueOf(destinyId));
				}
				String concession = concessions.getText().toString();
				if(concession.length() > 0) {
					sb.append(" AND vac = ? ");
					bindValues.add(concession);
				}
				String ticketId = ((EditText) this.getView().findViewById(R.id.editTicketId)).getText().toString();
				if(ticketId.length()>0) {
					sb.append(" AND ticket_id=? ");
					bindValues.add(ticketId);
				}
				tickets = ((FomentoApplication) this.getActivity().getApplication()).getDatabase()
						.getFilteredTickets(sb.toString(), bindValues.toArray(new String[bindValues.size()]));
				// Matches go to TicketListFragment under the key "tickets", the key it reads. The
				// transaction goes on the back stack, so Back returns to this form.
				if(tickets!= null && tickets.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("tickets", tickets);
					Fragment frag = new TicketListFragment();
					frag.setArguments(bundle);
					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.info_fragment_container, frag);
					trans.addToBackStack(null);
					trans.commit();
				}else {
					Toast.makeText(this.getActivity(), R.string.no_tickets_found, Toast.LENGTH_LONG).show();
				}
			}else {
				Toast.makeText(this.getActivity(), R.string.no_trips_found, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The dialog gets this fragment as its target so that the picked date can reach onDateSet. No
	 * field id is passed, since this form has only one date field.
	 */
	private void showDateDialog() {
		FragmentManager fm = getFragmentManager();	    
		MyDatePickerDialog datePickerFrag = new MyDatePickerDialog();
		datePickerFrag.setTargetFragment(this, 0);
		datePickerFrag.show(fm, "MyDatePickerDialog");


	}
	
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth, int fieldId) {
		Calendar calendar = Calendar.getInstance();
		// The time is set to 00:00:00 so the since condition includes the whole chosen day; the
		// fieldId argument is not needed here.
		calendar.set(year, monthOfYear, dayOfMonth, 0,0,0);
		selectedSince = DateUtils.getFormattedTime(calendar);
		sinceDate.setText(DateUtils.getStringFormattedDate(year, monthOfYear, dayOfMonth));
	}


	/**
	 * Opens the autocomplete screen with the field kind and the current text; the answer arrives
	 * in onActivityResult under the same requestCode.
	 */
	private void setContent(int requestCode,String text, int field) {
		Intent intent = new Intent(getActivity(),AutocompleteActivity.class);
		intent.putExtra("field", field);
		intent.putExtra("content", text);
		startActivityForResult(intent,requestCode);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// A cancelled pick leaves the fields and the city codes as they were.
		if (resultCode == activity.RESULT_OK) {
			String content = data.getStringExtra("content");
			if(requestCode==REQUEST_ORIGIN) {
				// The city code is read with -1 as default, so a result without one turns the
				// origin filter off.
				originId = data.getIntExtra("cityCode", -1);
				editOrigin.setText(content);
			}else if(requestCode == REQUEST_DESTINY) {
				destinyId = data.getIntExtra("cityCode", -1);
				editDestiny.setText(content);
			}else if(requestCode == REQUEST_PLATE) {
				plateNumbers.setText(content);
			}else if(requestCode==REQUEST_ROUTE) {
				routes.setText(content);
			}else if(requestCode==REQUEST_VAC) {
				concessions.setText(content);
			}else if(requestCode==REQUEST_TICKET_ID) {
				ticketIds.setText(content);
			}
		}
	}

}
