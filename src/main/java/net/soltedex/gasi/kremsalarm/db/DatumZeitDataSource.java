/*
 * Keeps two SQLite dimension tables and maps dates onto them: d_datum holds one row per calendar
 * day with its day, month and year, and d_zeit holds one row per quarter hour. The single-date
 * updateDateTable reads the current lowest and highest day in d_datum and, when the given date
 * lies outside that span, hands the missing days to the range overload, which inserts them one by
 * one. initTimeTable fills d_zeit. The lookup methods format a Date with the same Helper database
 * formats used for inserting, so their text matches the stored rows, and return the matching _id.
 * The remaining methods read min or max timestamps from pegel and cut a timestamp down to a
 * coarser calendar unit.
 */
package net.soltedex.gasi.kremsalarm.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

public class DatumZeitDataSource {


    /**
     * For a given date it is checked if the date table needs to be updated and only
     * if necessary, this method does the update-work
     */
    public static void updateDateTable(SQLiteDatabase db, Date datum, Locale locale) {
        // Both bounds come from getMinMaxDatumFromDatum, which yields null when d_datum has no
        // rows or its stored text cannot be parsed.
        Date dbMinDatum = getMinMaxDatumFromDatum(db, "min", locale);
        Date dbMaxDatum = getMinMaxDatumFromDatum(db, "max", locale);
        if (datum.before(dbMinDatum) || datum.after(dbMaxDatum) ) {
            Calendar minCal = Calendar.getInstance();
            Calendar maxCal = Calendar.getInstance();
            // A date after the maximum fills from the day after the maximum up to the date itself;
            // with a maximum of day 2 and a date of day 5 at 14:00, days 3, 4 and 5 are inserted.
            if (datum.after(dbMaxDatum)) {
                minCal.setTime(dbMaxDatum);
                minCal.add(Calendar.DATE, 1);
                maxCal.setTime(datum);
            } else { if (datum.before(dbMinDatum)) {
                // from the start of datum's day, so that the loop reaches the day before dbMinDatum
                minCal.setTime(Helper.getDateFromString(locale, Helper.formatDate(locale, datum, Helper.DTS_FORMAT_DB_DATE), Helper.DTS_FORMAT_DB_DATE));
                maxCal.setTime(dbMinDatum);
                maxCal.add(Calendar.DATE, -1);
            }}
            updateDateTable(db, minCal.getTime(),maxCal.getTime(),locale);
        } else {
            Log.d("updateDateTable", "The date "+datum+" is already in d_datum");
        }
    }



	public static void updateDateTable(SQLiteDatabase db, Date infimum, Date supremum, Locale locale) {
		// An empty range, where infimum lies after supremum, inserts nothing. The loop includes
		// both ends but compares full times, so the last day is reached only if supremum's time of
		// day is not earlier than infimum's.
		if (!infimum.after(supremum))  {
            Log.d("DatumZeitDataSource", "Updating Datum-Table from "+Helper.formatDate(locale, infimum, Helper.DTS_FORMAT_DATE)+" to "+Helper.formatDate(locale, supremum, Helper.DTS_FORMAT_DATE));
            Calendar cal = Calendar.getInstance();
            cal.setTime(infimum);
            Calendar maxcal = Calendar.getInstance();
            maxcal.setTime(supremum);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Helper.DTS_FORMAT_DB_DATE,locale);
            while(!cal.after(maxcal)) {
                String datum = simpleDateFormat.format(cal.getTime());
                // Day, month and year are read from the calendar in the default time zone, the
                // same one that the loop steps through.
                int tag = cal.get(Calendar.DATE);
                int monat= cal.get(Calendar.MONTH);
                int jahr = cal.get(Calendar.YEAR);
                // "or ignore" lets an overlapping range pass over days that are already present
                // instead of stopping at them.
                String insertDates =
                    "insert or ignore into d_datum (datum, tag, monat, jahr)  values "+
                    "('"+datum+"', "+tag+", "+(monat+1)+", "+jahr+");\r"
                    ;
                // Calendar.MONTH starts counting with 0
                db.execSQL(insertDates);
                Log.d("d_datum inserter", "inserted a new d_datum-row: "+insertDates);
                cal.add(Calendar.DATE,1);
            }
        }
	}

	public static void initTimeTable(SQLiteDatabase db, Locale locale) {
        // Now let's define the d_zeit dimension:
        // 00:00:00 - 23:59:00, 15min granularity
        final int timeGranularityValue = 15;

        Calendar cal = Calendar.getInstance();
        // Month 1 is February in Calendar numbering. Only the time fields matter here, because
        // both calendars share the same day.
        cal.set(1970, 1,1, 0, 0);
        Calendar maxcal = Calendar.getInstance();
        maxcal.set(1970, 1,1, 23, 59);
        int i=0;
        // The loop runs from 00:00 up to 23:45, since the next step reaches the following day,
        // which is not before 23:59. That gives 96 rows.
        while(cal.before(maxcal)) {
            String zeit = Helper.formatDate(locale, cal.getTime(),Helper.DTS_FORMAT_DB_TIME);
            int stunde = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // The _id equals the quarter-hour index of the day, so 10:15 gets 41.
            String insertTimes =
                "insert into d_zeit (_id, zeit, stunde, minute)  values "+
                "("+i+", '"+zeit+"', "+stunde+", "+minute+");\r";

            db.execSQL(insertTimes);
            cal.add(Calendar.MINUTE,timeGranularityValue);
            i++;
        }
    }

    public static Date getFunctionTimestampFromPegelTable(SQLiteDatabase db, String function, Locale locale){
        Date ret = null;
        // The function name, such as min or max, is spliced into the SQL. Grouping by a constant
        // folds the whole table into one group, and HAVING drops that group when pegel has no
        // timestamps, so the method returns null.
        String functionTimestampQuery =
            "SELECT "+function+"(timestamp) \r"+
            "FROM pegel\r"+
            "GROUP BY 'anyValue'\r"+
            "HAVING "+function+"(timestamp) is not null";
        Cursor aCursor;

        aCursor = db.rawQuery(functionTimestampQuery, new String[]{});

        if (aCursor.moveToFirst()) {
            ret = Helper.getDateFromJSONtimestamp(locale, aCursor.getString(0));

        }
        aCursor.close();
        return ret;
    }

    private static Date getMinMaxDatumFromDatum(SQLiteDatabase db, String function, Locale locale){
        Date ret = null;
        String getDatum =
            "select "+function+"(datum) as col from d_datum "+
            "GROUP BY 'anyValue' "+
            "HAVING COUNT(*) > 0";
        Cursor aCursor;
        aCursor = db.rawQuery(getDatum, null);

        if (aCursor.moveToFirst()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Helper.DTS_FORMAT_DB_DATE,locale);
            try {
                // On a ParseException the stack trace is printed and null is returned.
                ret = simpleDateFormat.parse(aCursor.getString(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        aCursor.close();
        return ret;
    }

    public static long lookupDatumID(SQLiteDatabase db, Date date, Locale locale){
        // A date with no d_datum row returns 0.
        long ret = 0;
        String datum = Helper.formatDate(locale, date,Helper.DTS_FORMAT_DB_DATE);
        String lookupSTMT =
            "SELECT\r" +
            "	_id\r"+
            "FROM\r"+
            "	d_datum dd \r"+
            "WHERE\r"+
            "	dd.datum = '"+datum+"'";
        Cursor aCursor = db.rawQuery(lookupSTMT, new String[]{});

        if (aCursor.moveToFirst()) {
            ret = aCursor.getLong(0);
        }
        aCursor.close();
        return ret;
    }

    public static long lookupZeitID(SQLiteDatabase db, Date date, Locale locale){
        long ret = 0;
        // Only a time that formats to the same text as a row from initTimeTable matches. A time
        // between quarter hours finds no row and returns 0.
        String timestamp = Helper.formatDate(locale, date,Helper.DTS_FORMAT_DB_TIME);
        String lookupSTMT =
            "SELECT\r" +
            "	_id\r"+
            "FROM\r"+
            "	d_zeit dd \r"+
            "WHERE\r"+
            "	dd.zeit = '"+timestamp+"'";
        Cursor aCursor = db.rawQuery(lookupSTMT, new String[]{});
        if (aCursor.moveToFirst()) {
            ret = aCursor.getLong(0);
        }
        aCursor.close();
        return ret;
    }

    /**
     * parent is a Calendar field constant, and each smaller constant clears one more unit. With
     * MONTH, 17 March 14:37 becomes 1 March 00:00. Seconds and milliseconds are kept unchanged.
     */
    public static Date getParentTimestamp(Date timestamp, long parent, Locale locale){
        // truncate the timestamp down to the start of the parent granularity
        Calendar cl = Calendar.getInstance(locale);
        cl.setTime(timestamp);
        if (parent <= Calendar.HOUR_OF_DAY) {cl.set(Calendar.MINUTE, 0);}
        if (parent <= Calendar.DAY_OF_MONTH) {cl.set(Calendar.HOUR_OF_DAY,0);}
        if (parent <= Calendar.MONTH) {cl.set(Calendar.DATE, 1);}
        if (parent <= Calendar.YEAR) {cl.set(Calendar.MONTH, 0);}
        return cl.getTime();
    }

}
