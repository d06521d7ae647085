/*
 * Links a start date to a trip id and offers an export helper that turns the date into text.
 */
package es.ralrenor.sirde.model;

import es.ralrenor.sirde.utils.DateUtils;

import java.util.Date;

public class TripDate {
	private long tripDateId;
	private Date tripDateIni;
	private int tripTripId;

	public void setTripDateId(long tripDateId) {
		this.tripDateId = tripDateId;
	}

	public TripDate() {
	}

	public TripDate(Date tripDateIni, int tripTripId) {
		this.tripDateIni = tripDateIni;
		this.tripTripId = tripTripId;
	}

	public long getTripDateId() {
		return tripDateId;
	}

	public Date getTripDateIni() {
		return tripDateIni;
	}

	/**
	 * Returns an empty string rather than null when no start date is set; otherwise returns the
	 * text from DateUtils.dateToStingSqlFormat.
	 */
	public String getTripDateIniToExport() {
		String result = "";
		if (tripDateIni != null) {
			result = DateUtils.dateToStingSqlFormat(tripDateIni);
		}
		return result;
	}

	public void setTripDateIni(Date tripDateIni) {
		this.tripDateIni = tripDateIni;
	}

	public int getTripTripId() {
		return tripTripId;
	}

	public void setTripTripId(int tripTripId) {
		this.tripTripId = tripTripId;
	}

}
