/*
 * Shows a list of positions, passed in the positions argument, on a Google map. It clears the map,
 * moves the camera to fit every position, then hands the positions to a ClusterManager that groups
 * nearby markers and draws them with MyRenderer. Tapping a single position loads its trip from the
 * database and shows it in a PositionPopupDialog.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.FragmentManager;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.PositionPopupDialog;
import es.ralrenor.sirde.map.MyRenderer;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

public class PositionMapFragment extends MapFragment {

    private ArrayList<Position> positions;
    private ClusterManager<ClusterItem> mClusterManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments nothing is drawn. An empty list only clears the map and leaves the
        // camera where it is.
        if (getArguments()!=null){
            positions = getArguments().getParcelableArrayList("positions");
            paintPositions();
        }
    }

    private void paintPositions() {
        GoogleMap googleMap = getMap();
        googleMap.clear();
        if (positions!=null && positions.size()>0){

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Position position : positions){ //TODO: Cargar con custom pin (fecha y hora).
                builder.include(position.getCoordinate());
            }
            // The bounds cover every position. The map view is not laid out yet, so the width and
            // height in pixels are the screen's, and 5 is the padding.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                    getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 5));
            setUpCluster();
        }
    }

    /**
     * Called only with a non-empty list. The map's camera and marker listeners are pointed at the
     * manager, so it reclusters when the camera changes and receives marker taps, which it passes
     * on to the item click listener below.
     */
    private void setUpCluster() {
        mClusterManager = new ClusterManager<ClusterItem>(getActivity(), getMap());
        mClusterManager.setRenderer(new MyRenderer(getActivity(),getMap(),mClusterManager));
        getMap().setOnCameraChangeListener(mClusterManager);
        getMap().setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterItem>() {
            @Override
            public boolean onClusterItemClick(ClusterItem clusterItem) {
                // The cast holds because only Position objects are added to this manager.
                // Returning false lets the map's default marker handling run as well.
                openPositionInfo((Position)clusterItem);
                return false;
            }
        });
        for (Position position : positions){
            mClusterManager.addItem(position);
        }
    }

    private void openPositionInfo(Position position) {
        FragmentManager fragmentManager = getFragmentManager();
        // The trip is looked up by the position's trip id and passed to the dialog as a parcelable
        // under the trip key.
        MySQLiteHelper db = ((FomentoApplication) getActivity().getApplicationContext()).getDatabase();
        Trip trip = db.getTrip(position.getTripId());
        Bundle positionInfo = new Bundle();
        positionInfo.putParcelable("trip", trip);
        PositionPopupDialog positionInfoDialog = new PositionPopupDialog();
        positionInfoDialog.setArguments(positionInfo);

        positionInfoDialog.show(fragmentManager, "PositionPopupDialog");
    }
}
