/*
 * Shows the trips passed in the "trips" argument as a list and, when one is tapped, opens a
 * TripDetailFragment for that trip in the info_fragment_container view. The adapter is set in
 * onAttach, before the view exists. The click listener is attached in onActivityCreated, once the
 * list view is available.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.adapters.TripAdapter;
import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

public class TripListFragment extends ListFragment implements AdapterView.OnItemClickListener
{
  private ArrayList<Trip> trips;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_trip_list, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    getListView().setOnItemClickListener(this);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Retomar viajes de los argumentos
    trips = getArguments().getParcelableArrayList("trips");

    // With a null or empty list no adapter is set, so nothing is listed.
    if (trips != null && trips.size() > 0)
    {
      TripAdapter tripAdapter = new TripAdapter(getActivity(), trips);
      setListAdapter(tripAdapter);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The item comes from the adapter set in onAttach, so position indexes the same trips list.
    Trip selectedTrip = (Trip) getListAdapter().getItem(position);

    Bundle arguments = new Bundle();
    arguments.putParcelable("trip", selectedTrip);

    // Se lanza el fragment de detalle de viaje
    TripDetailFragment fragment = new TripDetailFragment();
    fragment.setArguments(arguments);

    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.info_fragment_container, fragment);
    // The back-stack entry lets the back button bring this list back after the detail is shown.
    transaction.addToBackStack(null);
    transaction.commit();
  }
}
