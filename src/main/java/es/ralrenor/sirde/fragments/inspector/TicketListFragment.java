/*
 * Lets the user move from the ticket list to one ticket's details or to a map of all the tickets.
 * Both screens replace the shared container and go on the back stack, so Back returns here.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.adapters.TicketAdapter;
import es.ralrenor.sirde.model.Ticket;

import java.util.ArrayList;

/**
 * Fragment that show a list of tickets received as argument with key <strong>tickets</strong>
 *
 */
public class TicketListFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private ArrayList<Ticket> tickets;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ticket_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getView().findViewById(R.id.button_show_ticket_positions).setOnClickListener(this);
		this.getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Arguments are read in onAttach, before the view exists; with a null or empty list, no
		// adapter is set.
		tickets = this.getArguments().getParcelableArrayList("tickets");
		if(tickets!= null && tickets.size() > 0) {
			this.setListAdapter(new TicketAdapter(getActivity(), tickets));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ticket is taken from the adapter at the tapped position, and the adapter was built
		// from the tickets list.
		Ticket ticket = (Ticket) this.getListAdapter().getItem(position);
		Bundle bundle = new Bundle();
		bundle.putParcelable("ticket", ticket);
		Fragment frag = new TicketDetailFragment();
		frag.setArguments(bundle);
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.replace(R.id.info_fragment_container, frag);
		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_show_ticket_positions) {
			Bundle bundle = new Bundle();
			// The whole list goes to the map under the same "tickets" key, not just the tapped
			// row.
			bundle.putParcelableArrayList("tickets", tickets);
			Fragment frag = new TicketMapFragment();
			frag.setArguments(bundle);
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			trans.replace(R.id.info_fragment_container, frag);
			trans.addToBackStack(null);
			trans.commit();
		}
	}

}
