/*
 * Records one time change as an id plus two Dates, the current time and the new time, each with a
 * getter that returns it as formatted text for export.
 */
package es.ralrenor.sirde.model;

import es.ralrenor.sirde.utils.DateUtils;

import java.util.Date;

public class DateTimeChange {

    private long dateTimeChangeId;
    private Date dateTimeChangeCurrentTime;
    private Date dateTimeChangeNewTime;

    public long getDateTimeChangeId() {
        return dateTimeChangeId;
    }

    public void setDateTimeChangeId(long dateTimeChangeId) {
        this.dateTimeChangeId = dateTimeChangeId;
    }

    public Date getDateTimeChangeCurrentTime() {
        return dateTimeChangeCurrentTime;
    }

    /**
     * Returns the empty string when the current time is null; otherwise
     * DateUtils.dateToStingSqlFormat formats it.
     */
    public String getDateTimeChangeCurrentTimeToExport() {
        if (dateTimeChangeCurrentTime != null)
            return DateUtils.dateToStingSqlFormat(dateTimeChangeCurrentTime);
        else
            return "";
    }

    public void setDateTimeChangeCurrentTime(Date dateTimeChangeCurrentTime) {
        this.dateTimeChangeCurrentTime = dateTimeChangeCurrentTime;
    }

    public Date getDateTimeChangeNewTime() {
        return dateTimeChangeNewTime;
    }

    /**
     * Same null rule as the current-time export: a missing new time yields the empty string, not
     * null.
     */
    public String getDateTimeChangeNewTimeToExport() {
        if (dateTimeChangeNewTime != null)
            return DateUtils.dateToStingSqlFormat(dateTimeChangeNewTime);
        else
            return "";
    }

    public void setDateTimeChangeNewTime(Date dateTimeChangeNewTime) {
        this.dateTimeChangeNewTime = dateTimeChangeNewTime;
    }

}
