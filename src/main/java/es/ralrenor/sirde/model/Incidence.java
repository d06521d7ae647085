package es.ralrenor.sirde.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.R;

/**
 * An event of a trip, a row of the incidences table.
 */
public class Incidence extends SynchronizableObject {

    private int incidenceId;
    private int type;
    private String description;
    private String date;
    private long tripId;
    private LatLng coordinate;

    public int getIncidenceId() {
        return incidenceId;
    }

    public void setIncidenceId(int incidenceId) {
        this.incidenceId = incidenceId;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the type only; the description is read back from the database.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets the type and its description: 0 provider data changed, 1 trip data changed, 2 trip
     * started, 3 trip closed. Any other type leaves the description as it was.
     */
    public void setType(Context context, int type) {
        this.type = type;

        switch (type) {
            case 0:
                this.description = context.getString(R.string.incidence_provider_changed);
                break;
            case 1:
                this.description = context.getString(R.string.incidence_trip_changed);
                break;
            case 2:
                this.description = context.getString(R.string.incidence_trip_started);
                break;
            case 3:
                this.description = context.getString(R.string.incidence_trip_closed);
                break;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTripId() {
        return tripId;
    }

    public void setTripId(long tripId) {
        this.tripId = tripId;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }
}
