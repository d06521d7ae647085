/*
 * Draws a trip route on a Google map from the positions passed in the "positions" argument. Every
 * position becomes a point of a blue geodesic polyline, the camera is animated to fit all the
 * points, and the same positions are added as clustered markers. Tapping a single marker looks up
 * that position's trip in the application database and opens a PositionPopupDialog with it.
 * Nothing is drawn when the fragment has no arguments, and the cluster manager is only created
 * when the list is not empty.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.dialogs.PositionPopupDialog;
import es.ralrenor.sirde.map.MyRenderer;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

public class TripMapFragment extends MapFragment
{
  /**
   * Created by setUpCluster; it also receives the map's camera and marker-click events.
   */
  private ClusterManager<ClusterItem> mClusterManager;
  private ArrayList<Position> positions;

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    if (getArguments() != null)
    {
      positions = getArguments().getParcelableArrayList("positions");
      paintPositions();
    }
  }

  /*
   * Pintar las posiciones en el mapa
   */
  private void paintPositions()
  {
    GoogleMap map = getMap();
    // Clearing first removes any earlier polyline and markers before the positions are drawn
    // again.
    map.clear();

    if (positions != null && positions.size() > 0)
    {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      PolylineOptions polyline = new PolylineOptions().width(5).color(Color.BLUE).geodesic(true);
      for (Position position : positions)
      {
        builder.include(position.getCoordinate());
        polyline.add(position.getCoordinate());
      }
      // Dibujar al polilínea de la ruta
      map.addPolyline(polyline);
      // Fits the bounds into an area the size of the screen with 5 pixels of padding. This
      // overload does not need the map view to be laid out yet.
      map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
          getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 5));
      setUpCluster();
    }
  }

  /*
   * Agrupar los puntos en clusters
   */
  private void setUpCluster()
  {
    mClusterManager = new ClusterManager<>(getActivity(), getMap());
    mClusterManager.setRenderer(new MyRenderer(getActivity(), getMap(), mClusterManager));

    // The cluster manager needs camera changes to regroup markers at each zoom level, and marker
    // clicks to pass item clicks on to the listener below.
    getMap().setOnCameraChangeListener(mClusterManager);
    getMap().setOnMarkerClickListener(mClusterManager);

    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterItem>()
    {
      @Override
      public boolean onClusterItemClick(ClusterItem item)
      {
        openPositionInfo((Position)item);
        // Returning false does not consume the click, so the map's default marker handling still
        // runs after the dialog opens.
        return false;
      }
    });

    // Position is added as a ClusterItem here, which is why the click listener can cast items back
    // to Position.
    for (Position position : positions)
    {
      mClusterManager.addItem(position);
    }
  }

  /*
   * Abrir fragment de información de la posición seleccionada
   */
  private void openPositionInfo(Position position)
  {
    FragmentManager fm = getFragmentManager();

    // Obtener viaje
    Trip trip = ((FomentoApplication)getActivity().getApplicationContext()).getDatabase()
        .getTrip(position.getTripId());

    Bundle arguments = new Bundle();
    arguments.putParcelable("trip", trip);

    PositionPopupDialog posidalog = new PositionPopupDialog();
    posidalog.setArguments(arguments);
    posidalog.show(fm, "PositionPopupDialog");
  }
}
