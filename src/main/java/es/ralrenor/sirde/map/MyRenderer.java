/*
 * Sets how map clusters are drawn. A group of more than five items is shown as one cluster, and a
 * smaller group as separate markers. Every single item is drawn with the icon_map drawable as its
 * marker icon.
 */
package es.ralrenor.sirde.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import es.ralrenor.sirde.R;

public class MyRenderer extends DefaultClusterRenderer<ClusterItem>
{
  public MyRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager)
  {
    super(context, map, clusterManager);
  }

  @Override
  protected boolean shouldRenderAsCluster(Cluster cluster)
  {
    // For example, a group of 5 items shows as five markers, and a group of 6 as one cluster.
    return cluster.getSize() > 5;
  }

  @Override
  protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions)
  {
    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map));
  }
}
