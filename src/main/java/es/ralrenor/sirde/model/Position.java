/*
 * A tracked GPS position that can be passed between components as a Parcelable and drawn as a
 * clustered map marker. writeToParcel and readFromParcel move the same fields in the same order,
 * including the inherited pending and hashCorrupted values, so adding a field means changing both.
 * getPosition and getCoordinate return the same stored LatLng.
 */
package es.ralrenor.sirde.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One tracked GPS fix of a trip, a row of the coordinates table. ClusterItem lets positions
 * appear as map markers at their coordinate.
 */
public class Position extends SynchronizableObject implements Parcelable, ClusterItem {

    private int posId;
    private LatLng coordinate;
    private String date;
    private long tripId;

    public Position() {
    }

    /**
     * CREATOR rebuilds positions through this constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public Position(Parcel in) {
        this.readFromParcel(in);
    }

    //#region GETTERS-SETTERS

    public int getPosId() {
        return posId;
    }

    public void setPosId(int posId) {
        this.posId = posId;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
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

    /**
     * The clustering library places the marker at this value; it is the same object getCoordinate
     * returns.
     */
    @Override
    public LatLng getPosition() {
        return coordinate;
    }

    //#endregion

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The coordinate is written first as a nested Parcelable, which is why readFromParcel
        // needs LatLng's class loader to read it back.
        dest.writeParcelable(coordinate, flags);
        dest.writeInt(posId);
        dest.writeString(date);
        dest.writeLong(tripId);
        dest.writeInt(pending);
        dest.writeInt(hashCorrupted);
    }

    private void readFromParcel(Parcel in) {
        this.coordinate = in.readParcelable(LatLng.class.getClassLoader());
        this.posId = in.readInt();
        this.date = in.readString();
        this.tripId = in.readLong();
        this.pending = in.readInt();
        this.hashCorrupted = in.readInt();
    }

    /**
     * Android finds the unparceling factory through a public static field with exactly this name.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel source) {
            return new Position(source);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
}
