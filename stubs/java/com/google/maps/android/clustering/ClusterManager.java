// Stand-in for the maps clustering library's ClusterManager: keeps its items and, on each camera change
// of the map, groups the items that share a position into clusters and has its renderer turn them
// into markers; a marker click on an item's marker reaches the OnClusterItemClickListener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener {

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        Map<LatLng, Cluster<T>> clusters = new LinkedHashMap<>();
        for (T item : items) {
            Cluster<T> cluster = clusters.get(item.getPosition());
            if (cluster == null) {
                cluster = new Cluster<>(item.getPosition());
                clusters.put(item.getPosition(), cluster);
            }
            cluster.getItems().add(item);
        }
        renderer.onClustersChanged(clusters.values());
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        return item != null && onClusterItemClickListener != null
                && onClusterItemClickListener.onClusterItemClick(item);
    }
}
