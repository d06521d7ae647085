// Stand-in for the maps clustering library's DefaultClusterRenderer: turns clusters into markers on the
// stand-in GoogleMap, one marker per cluster when shouldRenderAsCluster says so, else one per item
// (after onBeforeClusterItemRendered); the markers of the previous clustering are removed.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Renders at once on the calling thread and gives cluster markers no icon or count, unlike the
     * library, which renders in the background with animation and calls onBeforeClusterRendered
     * for cluster markers.
     */
    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        markerItems.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                markers.add(map.addMarker(new MarkerOptions().position(cluster.getPosition())));
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, markerOptions);
                    Marker marker = map.addMarker(markerOptions);
                    markers.add(marker);
                    markerItems.put(marker, item);
                }
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}
