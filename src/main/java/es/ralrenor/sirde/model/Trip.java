/*
 * Holds one trip record that can travel between Android components as a Parcel, plus the sync
 * state it inherits. Some setters keep derived values in step: setDepartureDate rebuilds the
 * Calendar copy, and setRouteId can fill in origin and destination ids when none are known yet.
 * When no explicit value is set, route id and name are built by joining the origin and destination
 * values with "-". writeToParcel and readFromParcel must list the same fields in the same order
 * and types, because a Parcel is read back by position.
 */
package es.ralrenor.sirde.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import es.ralrenor.sirde.utils.DateUtils;

import java.util.Calendar;

public class Trip extends SynchronizableObject implements Parcelable {

	/**
	 * Flag values for the isOver field.
	 */
	public final static int NOT_OVER = 0;
	public final static int IS_OVER = 1;

	private long tripId;
	private int companyId;
	private String concessionId;
	private String departureDate;
	/**
	 * Only setDepartureDate refreshes this from departureDate; a Trip rebuilt from a Parcel leaves
	 * it null, because readFromParcel assigns the string field directly.
	 */
	private Calendar departureDateAsCalendar;
	private String arrivalDate;
	private int isOver;
	private int providerSubscribed;
	private int providerCollaboration;
	private String providerPlateNumber;
	private String originId = null;
	private String destinyId = null;
	/**
	 * These start empty, so getRouteName yields "-" when no names have been set.
	 */
	private String origin = "";
	private String destiny = "";
	private int num_route;
	/**
	 * routeId and routeName are not written to the Parcel, so after a round trip the getters fall
	 * back to origin and destination values.
	 */
	private String routeId = null;
	private String routeName = null;

	public Trip() {
		/* Empty */
	}

	public Trip(Parcel p) {
		readFromParcel(p);
	}

	public int getNum_route() {
		return num_route;
	}

	public void setNum_route(int num_route) {
		this.num_route = num_route;
	}

	public long getTripId() {
		return tripId;
	}

	public void setTripId(long tripId) {
		this.tripId = tripId;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getConcessionId() {
		return concessionId;
	}

	public void setConcessionId(String concessionId) {
		this.concessionId = concessionId;
	}

	public String getDepartureDate() {
		return departureDate;
	}

	public Calendar getDepartureDateAsCalendar() {
		return departureDateAsCalendar;
	}

	public void setDepartureDate(String departureDate) {
		this.departureDate = departureDate;
		/* update the calendar version, too */
		this.departureDateAsCalendar = DateUtils.convertFromStringToDate(departureDate);
	}

	public String getArrivalDate() {
		return arrivalDate;
	}

	public void setArrivalDate(String arrivalDate) {
		this.arrivalDate = arrivalDate;
	}

	public int getIsOver() {
		return isOver;
	}

	public void setIsOver(int isOver) {
		this.isOver = isOver;
	}

	public int getProviderSubscribed() {
		return providerSubscribed;
	}

	public void setProviderSubscribed(int providerSubscribed) {
		this.providerSubscribed = providerSubscribed;
	}

	public int getProviderCollaboration() {
		return providerCollaboration;
	}

	public void setProviderCollaboration(int providerCollaboration) {
		this.providerCollaboration = providerCollaboration;
	}

	public String getProviderPlateNumber() {
		return providerPlateNumber;
	}

	public void setProviderPlateNumber(String providerPlateNumber) {
		this.providerPlateNumber = providerPlateNumber;
	}

	public String getRouteName() {
		// Falls back to "origin-destiny", so origin "A" and destiny "B" give "A-B";
		// getRouteNameRaw returns only the explicit value.
		return (this.routeName == null) ? this.origin + "-" + this.destiny : this.routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getRouteId() {
		// Before any ids are set, originId and destinyId are null, and the concatenation yields
		// "null-null".
		return (this.routeId == null) ? this.originId + "-" + this.destinyId : this.routeId;
	}

	public String getRouteIdRaw() {
		return this.routeId;
	}

	public String getRouteNameRaw() {
		return this.routeName;
	}

	public void setRouteId(String routeId) {
		// Ids are split out only while originId is unknown, so ids set earlier are never
		// overwritten; values shorter than three characters are ignored.
		this.routeId = routeId;
		if ((this.originId == null) && (routeId != null) && (routeId.length() > 2)) {
			try {
				String[] s = null;
				// "-5-7" is split from "5-7" into "5" and "7", and the prefix then restores origin
				// "-5".
				if (routeId.startsWith("-")) {
					/* A leading '-' belongs to the origin id, not the separator */
					s = routeId.substring(1).split("-", 2);
					if (s.length > 1) {
						s[0] = "-" + s[0];
					}
				} else {
					// The limit of 2 keeps later dashes in the destination: "12-3-4" gives "12"
					// and "3-4"; with no dash there is one element and nothing is set.
					s = routeId.split("-", 2);
				}
				if (s.length > 1) {
					this.originId = s[0];
					this.destinyId = s[1];
				}
			} catch (Exception ex) {
				Log.w("[TRIP]", "Ocurrió un error al procesar los identificadores de origen-destino");
			}
		}
	}

	public String getOrigin() {
		return this.origin;
	}

	public String getOriginId() {
		return this.originId;
	}

	public String getDestiny() {
		return this.destiny;
	}

	public String getDestinyId() {
		return this.destinyId;
	}

	public void setOrigin(String o) {
		this.origin = o;
	}

	public void setOriginId(String id) {
		this.originId = id;
	}

	public void setDestiny(String d) {
		this.destiny = d;
	}

	public void setDestinyId(String id) {
		this.destinyId = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int i) {
		// pending comes from SynchronizableObject; this order is the layout that readFromParcel
		// reads back.
		dest.writeLong(this.tripId);
		dest.writeInt(this.companyId);
		dest.writeString(this.concessionId);
		dest.writeString(this.departureDate);
		dest.writeString(this.arrivalDate);
		dest.writeInt(this.pending);
		dest.writeInt(this.isOver);
		dest.writeInt(this.providerSubscribed);
		dest.writeInt(this.providerCollaboration);
		dest.writeString(this.providerPlateNumber);
		dest.writeString(this.originId);
		dest.writeString(this.destinyId);
		dest.writeString(this.origin);
		dest.writeString(this.destiny);
		dest.writeInt(this.num_route);
	}

	private void readFromParcel(Parcel in) {
		this.tripId = in.readLong();
		this.companyId = in.readInt();
		this.concessionId = in.readString();
		this.departureDate = in.readString();
		this.arrivalDate = in.readString();
		this.pending = in.readInt();
		this.isOver = in.readInt();
		this.providerSubscribed = in.readInt();
		this.providerCollaboration = in.readInt();
		this.providerPlateNumber = in.readString();
		this.originId = in.readString();
		this.destinyId = in.readString();
		this.origin = in.readString();
		this.destiny = in.readString();
		this.num_route = in.readInt();
	}

	/**
	 * Parcelable requires this so that Trip objects and arrays can be recreated from a Parcel.
	 */
	public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {

		@Override
		public Trip createFromParcel(Parcel in) {
			return new Trip(in);
		}

		@Override
		public Trip[] newArray(int size) {
			return new Trip[size];
		}
	};

}
