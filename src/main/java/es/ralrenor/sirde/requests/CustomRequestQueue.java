package es.ralrenor.sirde.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue of the app, built on the application context so that no activity or
 * service is kept alive by it.
 */
public class CustomRequestQueue {

    private static CustomRequestQueue instance;

    private RequestQueue requestQueue;

    private CustomRequestQueue(Context context) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public static synchronized CustomRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new CustomRequestQueue(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
