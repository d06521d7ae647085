package es.ralrenor.sirde.fragments.inspector;

import android.app.FragmentManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import es.ralrenor.sirde.dialogs.TicketPopupDialog;
import es.ralrenor.sirde.map.MyRenderer;
import es.ralrenor.sirde.model.Ticket;

import java.util.ArrayList;

/**
 * Fragment that displays a list of markers in a Map. Markers are shown in groups to reduce their number in the
 * Map.
 * 
 *
 */
public class TicketMapFragment extends MapFragment {
	private ArrayList<Ticket> tickets;
	private ClusterManager<ClusterItem> mClusterManager; 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments nothing is drawn and the map keeps its default view.
		if (this.getArguments()!= null) {
			tickets = this.getArguments().getParcelableArrayList("tickets");
			paintPositions();
		}
	}


	private void paintPositions() {
		GoogleMap map = this.getMap();
		// Earlier markers are removed so that drawing again does not duplicate them.
		map.clear();
		if (tickets != null && tickets.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (Ticket ticket : tickets) {
				builder.include(ticket.getPosition());
			}
			// The camera fits the bounds of every ticket position, using the screen's size (the map
			// view is not laid out yet) and 5 px padding.
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
					getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 5));
			// The cluster is set up only for a non-empty list, so the loop in setUpCluster always
			// has tickets to iterate.
			setUpCluster();
		}
	}

	private void setUpCluster() {
		mClusterManager = new ClusterManager<ClusterItem>(this.getActivity(), this.getMap());
		mClusterManager.setRenderer(
				new MyRenderer(
						this.getActivity(), 
						this.getMap(),
						mClusterManager));

		// Point the map's listeners at the listeners implemented by the cluster manager
		this.getMap().setOnCameraChangeListener(mClusterManager);
		this.getMap().setOnMarkerClickListener(mClusterManager);
		// Add listener to show the ticket in a dialog when marker is clicked
		mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterItem>() {
			@Override
			public boolean onClusterItemClick(ClusterItem item) {
				// The cast holds because only Ticket objects are added to the cluster manager
				// below.
				openPositionInfo((Ticket) item);
				// Returning false does not consume the click, so the default marker handling still
				// runs alongside the dialog.
				return false;
			}
		});
		for(Ticket ticket: this.tickets) {
			mClusterManager.addItem(ticket);
		}
	}

	private void openPositionInfo(Ticket ticket) {
		FragmentManager fm = getFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putParcelable("ticket", ticket);
		TicketPopupDialog ticketDialog = new TicketPopupDialog();
		ticketDialog.setArguments(bundle);
		ticketDialog.show(fm, "TicketPopupDialog");
	}
}
