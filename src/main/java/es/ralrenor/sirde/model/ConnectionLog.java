/*
 * Holds one connection log entry, a long id, a Date and an int flag, and renders the date as text
 * for export.
 */
package es.ralrenor.sirde.model;

import es.ralrenor.sirde.utils.DateUtils;

import java.util.Date;

public class ConnectionLog {

    private long connectionLogId;
    private Date connectionLogDate;
    private int connectionLogIsConnection;

    public long getConnectionLogId() {
        return connectionLogId;
    }

    public void setConnectionLogId(long connectionLogId) {
        this.connectionLogId = connectionLogId;
    }

    public Date getConnectionLogDate() {
        return connectionLogDate;
    }

    public void setConnectionLogDate(Date connectionLogDate) {
        this.connectionLogDate = connectionLogDate;
    }

    public int getConnectionLogIsConnection() {
        return connectionLogIsConnection;
    }

    public void setConnectionLogIsConnection(int connectionLogIsConnection) {
        this.connectionLogIsConnection = connectionLogIsConnection;
    }

    /**
     * Formats with DateUtils.dateToStingSqlFormat and returns an empty string instead of null when
     * no date is set, so export code needs no null check.
     */
    public String getConnectionLogDateToExport() {
        if (connectionLogDate != null)
            return DateUtils.dateToStingSqlFormat(connectionLogDate);
        else
            return "";
    }



}
