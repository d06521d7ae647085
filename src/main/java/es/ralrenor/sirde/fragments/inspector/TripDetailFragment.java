/*
 * Fills a detail screen from the Trip passed under ARG_TRIP and offers two buttons that query the
 * local database by the trip's id. One button loads the trip's coordinates and opens
 * TripMapFragment; the other loads its tickets and opens TicketListFragment. Each replaces the
 * shared container and goes on the back stack, and an empty result shows a toast instead.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

/**
 * Fragment that shows detailed information about a Trip
 * 
 *
 */
public class TripDetailFragment extends Fragment implements View.OnClickListener {
	public static final String ARG_TRIP = "trip";
	private Trip trip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_trip_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getView().findViewById(R.id.button_show_trip_positions).setOnClickListener(this);
		this.getView().findViewById(R.id.button_show_trip_tickets).setOnClickListener(this);
		// The trip is read before populateTripValues runs, and onClick later uses it for the trip
		// id in both queries.
		trip = getArguments().getParcelable(ARG_TRIP);
		populateTripValues();
	}

	private void populateTripValues() {
		if(trip != null) {
			((TextView) this.getView().findViewById(R.id.text_trip_route)).setText(trip.getRouteName());
			((TextView) this.getView().findViewById(R.id.text_trip_vehicle)).setText(trip.getProviderPlateNumber());
			((TextView) this.getView().findViewById(R.id.text_trip_start)).setText(trip.getDepartureDate());
			// A null or blank arrival date shows the unfinished text instead of an empty field.
			if(trip.getArrivalDate() != null && trip.getArrivalDate().trim().length() != 0) {
				((TextView) this.getView().findViewById(R.id.text_trip_end)).setText(trip.getArrivalDate());
			}else {
				((TextView) this.getView().findViewById(R.id.text_trip_end)).setText(R.string.trip_unfinished);
			}
			// The switches are turned on only for a value of 1; for any other value they keep
			// whatever state the layout gives them.
			if(trip.getProviderCollaboration() ==1 ) {
				((Switch) this.getView().findViewById(R.id.toggle_collaboration)).setChecked(true);
			}
			if(trip.getProviderSubscribed() == 1) {
				((Switch) this.getView().findViewById(R.id.toggle_subscribed)).setChecked(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		MySQLiteHelper database = ((FomentoApplication) this.getActivity().getApplication()).getDatabase();
		if(v.getId() == R.id.button_show_trip_positions) {
			// Coordinates are matched on expedition_id, the same column that links tickets to a
			// trip below.
			ArrayList<Position> positions = database.getFilteredPositions("SELECT * FROM coordinates WHERE expedition_id=?", 
					new String[]{String.valueOf(trip.getTripId())});
			if(positions != null && positions.size() > 0) {
				Bundle bundle = new Bundle();
				// TripMapFragment receives the positions under the key "positions".
				bundle.putParcelableArrayList("positions", positions);
				Fragment frag = new TripMapFragment();
				frag.setArguments(bundle);
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.replace(R.id.info_fragment_container, frag);
				trans.addToBackStack(null);
				trans.commit();
			}else {
				Toast.makeText(getActivity(), R.string.trip_no_positions_found, Toast.LENGTH_LONG).show();
			}
		}else if(v.getId() == R.id.button_show_trip_tickets) {
			ArrayList<Ticket> tickets = database.getFilteredTickets("SELECT * FROM tickets WHERE expedition_id=? ", 
					new String[]{String.valueOf(trip.getTripId())});
			if(tickets != null && tickets.size() > 0) {
				Bundle bundle = new Bundle();
				// TicketListFragment reads its list under "tickets", so the key must match.
				bundle.putParcelableArrayList("tickets", tickets);
				Fragment frag = new TicketListFragment();
				frag.setArguments(bundle);
				FragmentTransaction trans = getFragmentManager().beginTransaction();
				trans.replace(R.id.info_fragment_container, frag);
				trans.addToBackStack(null);
				trans.commit();
			}else {
				Toast.makeText(getActivity(), R.string.no_tickets_found_for_trip, Toast.LENGTH_LONG).show();
			}
		}
	}
}
