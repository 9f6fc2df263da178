package com.briratro.android.utility;

import android.content.Context;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

	 // The XSD format of dates.
    private static final String XSD_DATE_TIME_FORMAT = "%04d-%02d-%02dT%02d:%02d:%02d";

    // The timestamp format of dates.  Times are UTC.
    private static final String TIME_STAMP_FORMAT = "%04d%02d%02d%02d%02d%02d";
	
	public static long getLocalUtcTimeMillseconds()
	{
		return new Date().getTime();
	}

	 // Convert a timestamp string to a Date object.  Times are assumed to be
    // UTC and returned as UTC
    public static Date utcTimeStampToDate(String timeStamp) throws ParseException
    {
        // YYYYMMDDHHMMSS

        int year = Integer.parseInt(timeStamp.substring(0, 4));
        // Input shorter than 14 characters throws StringIndexOutOfBoundsException, and non-digits
        // throw NumberFormatException rather than ParseException.
        int month = Integer.parseInt(timeStamp.substring(4, 6));
        int day = Integer.parseInt(timeStamp.substring(6, 8));
        int hours = Integer.parseInt(timeStamp.substring(8, 10));
        int minutes = Integer.parseInt(timeStamp.substring(10, 12));
        int seconds = Integer.parseInt(timeStamp.substring(12, 14));

        month--;  // Calendar months go zero based

        // The calendar is lenient by default, so out-of-range fields such as month 13 roll over
        // instead of throwing.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.set(year, month, day, hours, minutes, seconds);
        cal.set(Calendar.MILLISECOND, 0);  // timestamps do not include milliseconds
        Date date = cal.getTime();

        return date;
    }

    // Convert a Date object to a UTC timestamp
    public static String dateToUtcTimeStamp(Date date)
    {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        // Fields are read in UTC, so the output parses back with utcTimeStampToDate, but
        // milliseconds are dropped and the round trip truncates to the second.
        return String.format(TIME_STAMP_FORMAT, cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    // Convert a Date object to a UTC XSD DateTime format
    public static String dateToXsdUtcTimeStamp(Date date)
    {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        return String.format(XSD_DATE_TIME_FORMAT, cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    // Convert an XML Schema xsd:dateTime string to a Date object.  Times are assumed to be
    // UTC and returned as UTC.
    public static Date xsdUtcDateTimeToJavaDate(String xsdDateTime)
    {
        return xsdUtcDateTimeToJavaUtcCalendar(xsdDateTime).getTime();
    }

    // Convert an XML Schema xsd:dateTime string to a Calendar object
    // representing UTC datetime.
    private static Calendar xsdUtcDateTimeToJavaUtcCalendar(String xsdDataTime)
    {
        // xsd:dateTime pattern is: YYYY-MM-DDThh:mm:ss or YYYY-MM-DDThh:mm:ss.sss
        // ie: 1999-05-31T13:20:01
        final int nYear0 = 0;
        // Offsets match YYYY-MM-DDThh:mm:ss. Separators are not checked, and nothing past index 19
        // is read, including fractional seconds or a zone suffix, so the value is taken as UTC
        // whatever offset it carries.
        final int nMonth0 = 5;
        final int nDay0 = 8;
        final int nHour0 = 11;
        final int nMin0 = 14;
        final int nSec0 = 17;

        int year = Integer.parseInt(xsdDataTime.substring(nYear0, nYear0 + 4));
        int month = Integer.parseInt(xsdDataTime.substring(nMonth0, nMonth0 + 2));
        int day = Integer.parseInt(xsdDataTime.substring(nDay0, nDay0 + 2));
        int hours = Integer.parseInt(xsdDataTime.substring(nHour0, nHour0 + 2));
        int minutes = Integer.parseInt(xsdDataTime.substring(nMin0, nMin0 + 2));
        int seconds = Integer.parseInt(xsdDataTime.substring(nSec0, nSec0 + 2));

        month--;  // Calendar months go zero based

        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.set(year, month, day, hours, minutes, seconds);
        cal.set(Calendar.MILLISECOND, 0);  // timestamps do not include milliseconds

        return cal;
    }
    
    /// <summary>
    ///   Convert a Calendar object to a xsd LocalDate time string using the calendar value as local time
    /// </summary>
    /// <param name="calendar">The Calendar object to convert</param>
    /// <returns>String</returns>
    public static String calendarToXsdLocalDateAsString(Calendar calendar)
    {
        // Fields are read in the calendar's own time zone, and no zone suffix is written.
        return String.format(XSD_DATE_TIME_FORMAT, calendar.get(Calendar.YEAR),
                              (calendar.get(Calendar.MONTH) + 1),
                              calendar.get(Calendar.DATE),
                              calendar.get(Calendar.HOUR_OF_DAY),
                              calendar.get(Calendar.MINUTE),
                              calendar.get(Calendar.SECOND));
    }
    
    public static Calendar utcDateToLocalCalendar(Context context, Date utcDate) {
    	CUser user = CDataManager.getInstance(context).getUser();

        // TimeZone.getTimeZone returns GMT for an unknown ID, so an unrecognised user zone name
        // falls back to GMT.
        TimeZone tz = TimeZone.getTimeZone(user.getJavaTimezoneName());

        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTime(utcDate);

        return cal;
    }

    public static String calendarToLocallyFormattedDateString(Context context, Calendar cal) {
        return dateToLocallyFormattedDateString(context, cal.getTime());
    }

    public static String dateToLocallyFormattedDateString(Context context, Date utcDate) {
    	CUser user = CDataManager.getInstance(context).getUser();

        SimpleDateFormat sdf = new SimpleDateFormat(user.getDateFormat());
        TimeZone tz = TimeZone.getTimeZone(user.getJavaTimezoneName());

        int dst = 0;
        // If the user's DST setting is 0 and the zone is in daylight time at this instant, the DST
        // savings are subtracted so the text shows standard time. Example: savings of 3600000 ms
        // show the time one hour earlier.
        if ((user.getDst() == 0) && tz.inDaylightTime(utcDate))
            dst = tz.getDSTSavings();

        Date localDate = new Date(utcDate.getTime() - dst);
        sdf.setTimeZone(tz);

        return sdf.format(localDate);
    }
    
    public static String dateToLocallyFormattedTimeString(Context context, Date utcDate) {
    	CUser user = CDataManager.getInstance(context).getUser();

        SimpleDateFormat sdf = new SimpleDateFormat(user.getTimeFormat());
        TimeZone tz = TimeZone.getTimeZone(user.getJavaTimezoneName());

        int dst = 0;
        if ((user.getDst() == 0) && tz.inDaylightTime(utcDate))
            dst = tz.getDSTSavings();

        Date localDate = new Date(utcDate.getTime() - dst);
        sdf.setTimeZone(tz);

        return sdf.format(localDate);
    }

    public static Calendar getLocalCalendar(Context context)
    {
        // Account for DST
    	CUser user = CDataManager.getInstance(context).getUser();

        TimeZone tz = TimeZone.getTimeZone(user.getJavaTimezoneName());

        Calendar localCalendar = Calendar.getInstance(tz);

        int dst = 0;
        // Applies the same DST rule as the formatting methods, but to the current time.
        if ((user.getDst() == 0) && tz.inDaylightTime(localCalendar.getTime()))
            dst = tz.getDSTSavings();

        localCalendar.setTime(new Date(localCalendar.getTime().getTime() - dst));

        return localCalendar;
    }
    
 // Get the timestamp string for the start of the day of the provided calendar
    public static String getStartOfDayTimeStampFromCalendar(Calendar cal) {
        // Fields come from the calendar's own zone. The end-of-day variant below uses 23:59:59
        // with no milliseconds.
        return String.format(TIME_STAMP_FORMAT, cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 0, 0, 0);
    }


    // Get the timestamp string for the end of the day of the provided calendar
    public static String getEndOfDayTimeStampFromCalendar(Calendar cal) {
        return String.format(TIME_STAMP_FORMAT, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
                23, 59, 59);
    }

    // Get the timestamp string for the provided calendar
    public static String getTimeStampFromCalendar(Calendar cal) {
        return String.format(TIME_STAMP_FORMAT, cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    // Convert an absolute number of minutes to a user friendly string.
    // 155 will be rendered as 2h 35m
    public static String absoluteMinutesToFormattedString(int totalMinutes) {
        String minutesString = "";
        // Integer division truncates toward zero: 60 gives "1h 0m", anything under 60 gives only
        // minutes, and -75 gives "-1h -15m".
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - hours * 60;

        if (hours == 0)
            minutesString = String.valueOf(minutes) + "m";
        else
            minutesString = String.valueOf(hours) + "h " + String.valueOf(minutes) + "m";

        return minutesString;
    }

}
