/*
 * Formats and parses the date strings used across the app: a "yyyy-MM-dd HH:mm:ss" form for
 * storage, a compact "yyyyMMddHHmm" form read from QR codes, and padded display text for dates and
 * times. Most conversions go through the shared static formatters, so parsing and formatting
 * follow the JVM's default time zone and locale when each call runs. Parse failures print a stack
 * trace and do not throw.
 */
package es.ralrenor.sirde.utils;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Main storage format, shared by most methods here; it has no milliseconds, so round trips
     * through it drop them.
     */
    private static final SimpleDateFormat iso8601Format = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat iso8601FormatComplete = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Only used by the two "WithTimeZone" methods, which set it as the process-wide default zone.
     */
    private static final String timeZone = "Europe/Madrid";
    /**
     * Twelve-digit QR timestamp down to the minute, with no seconds.
     */
    private static final SimpleDateFormat QR_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());

    public static String getFormattedCurrentTime() {
        Calendar today = Calendar.getInstance();
        return iso8601Format.format(today.getTime());
    }

    public static String getFormattedTime(Calendar calendar) {
        return iso8601Format.format(calendar.getTime());
    }

    /**
     * Returns null for null or blank input; on a parse failure the returned calendar still holds
     * the moment of the call.
     */
    public static Calendar convertFromStringToDate(String date) {
        //comprobacion de la fecha para evitar nullpointerException
        if (date == null || date.isBlank())
            return null;

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(iso8601Format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public static String convertFromDateObjToString(Date date) {
        if (date == null)
            return null;

        return iso8601Format.format(date);
    }

    /**
     * Normalises ISO-style text before parsing, e.g. "2000-01-02T03:04:05.678+01:00" becomes
     * "2000-01-02 03:04:05": 'T' turns into a space, "Z" is removed, then everything from the
     * first '+' and then from the first '.' is cut. Returns null on blank or unparseable input.
     */
    public static Date convertFromStringToDateObj(String date) {
        //comprobacion de la fecha para evitar nullpointerException
        if (date == null || date.isBlank())
            return null;

        try {
            date = date.replace('T', ' ').replace("Z", "");
            int index = date.indexOf('+');
            if (index > 0)
                date = date.substring(0, index);
            index = date.indexOf('.');
            if (index > 0)
                date = date.substring(0, index);
            return iso8601Format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unlike convertFromStringToDate, this returns null rather than the current time when parsing
     * fails.
     */
    public static Calendar convertFromQrDateStringToCalendar(String qrDateString) {
        //comprobacion de la fecha para evitar nullpointerException
        if (qrDateString == null || qrDateString.isBlank())
            return null;

        Calendar calendar = Calendar.getInstance();
        try {
            Date date = QR_DATE_FORMAT.parse(qrDateString);
            calendar.setTimeInMillis(date.getTime());
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the storage format by position without parsing, e.g. "200001020304" gives
     * "2000-01-02 03:04". Input shorter than 12 characters gives null.
     */
    public static String convertFromQrDateStringToDbString(String qrDateString) {
        //comprobacion de la fecha para evitar nullpointerException
        if (qrDateString == null || qrDateString.isBlank())
            return null;

        if (qrDateString.length() < 12)
            return null;

        StringBuilder dbFormatedDate = new StringBuilder();

        dbFormatedDate.append(qrDateString.substring(0, 4));
        dbFormatedDate.append("-");
        dbFormatedDate.append(qrDateString.substring(4, 6));
        dbFormatedDate.append("-");
        dbFormatedDate.append(qrDateString.substring(6, 8));
        dbFormatedDate.append(" ");
        dbFormatedDate.append(qrDateString.substring(8, 10));
        dbFormatedDate.append(":");
        dbFormatedDate.append(qrDateString.substring(10, 12));

        // Seconds are added only when at least 14 characters are present, so "20000102030405" ends
        // with ":05" and a 13-character string has no seconds.
        if (qrDateString.length() >= 14) {
            dbFormatedDate.append(":");
            dbFormatedDate.append(qrDateString.substring(12, 14));
        }

        return dbFormatedDate.toString();
    }

    /**
     * The month is a zero-based index into the locale's month names, as Calendar months are. The
     * day is zero-padded, so day 5 with month 0 gives "05 - " plus the first month name and the
     * year.
     */
    public static String getStringFormattedDate(int year, int month, int day) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();

        String formattedDate = "";
        if (day < 10) {
            formattedDate += "0" + day + " - " + months[month] + " - " + year;
        } else {
            formattedDate += day + " - " + months[month] + " - " + year;
        }

        return formattedDate;

    }

    /**
     * Pads hour and minute separately, so (7, 5) gives "07 : 05" and (14, 30) gives "14 : 30".
     */
    public static String getStringFormattedTime(int hour, int minute) {

        String formattedTime = "";

        //Format minutes
        if (minute < 10) {
            //Format hours
            if (hour < 10) {
                formattedTime += "0" + hour + " : 0" + minute;
            } else {
                formattedTime += hour + " : 0" + minute;
            }
        } else {
            //Format hours
            if (hour < 10) {
                formattedTime += "0" + hour + " : " + minute;
            } else {
                formattedTime += hour + " : " + minute;
            }
        }

        return formattedTime;
    }

    /**
     * Adds the configured number of days to now; a negative setting gives a past time.
     */
    public static long getExpirationDateInMillis(Context context) {
        int daysDelay = PreferenceUtils.getDataExpirationDelay(context);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysDelay);
        return calendar.getTimeInMillis();
    }

    public static String dateToStingSqlFormat(Date date) {
        return iso8601Format.format(date);
    }

    /**
     * Input must parse as non-blank text, because convertFromStringToDate returns null for null or
     * blank input and getTime() is then called on that result.
     */
    public static Date convertFromStringToDateFormatDate(String date) {
        return convertFromStringToDate(date).getTime();
    }

    public static Date convertFromLongToDateFormatDate(Long date) {
        return new Date(date);
    }

    /**
     * Formatting and parsing again truncates the current time to whole seconds.
     */
    public static Date getCurrentTimeDate() {
        Calendar today = Calendar.getInstance();
        return DateUtils.convertFromStringToDateFormatDate(iso8601Format.format(today.getTime()));
    }

    /**
     * The Date is created before the zone changes, so its millisecond value is unchanged; only
     * later default-zone formatting is affected.
     */
    public static Date convertFromLongToDateFormatDateWithTimeZone(Long date) {
        Date d = new Date(date);
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        return d;
    }

    public static Date getDateWithTimeZone() {
        Date d = new Date();
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        return d;
    }
}
