// Stand-in for Google Maps' MapFragment: an android.app.Fragment whose getMap() gives the stand-in
// GoogleMap (no map is drawn).
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public final GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
