// Stand-in for the maps clustering library's ClusterItem: something shown on the map at a position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
