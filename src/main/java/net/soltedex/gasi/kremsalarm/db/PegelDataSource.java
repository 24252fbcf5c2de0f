/*
 * Stores pegel rows in SQLite and reads them back. Each row holds a station id, a granularity, a
 * wasserstand and a timestamp linked to rows of the date and time tables. open() must run before
 * any query or insert, because only it sets the database field. insertPegel skips a row whose
 * station, timestamp and granularity are already stored. Otherwise it walks upward through the
 * parent view, either re-averaging an existing parent or inserting one at a wider granularity,
 * which repeats the walk. Read methods build SQL over the three tables and map rows back through
 * cursor mappers that read columns by position.
 */
package net.soltedex.gasi.kremsalarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import static net.soltedex.gasi.kremsalarm.db.KremsAlarmSQLiteHelper.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

public class PegelDataSource {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Obtained through getInstance rather than built here; close() closes this helper object, not
     * just the database handle.
     */
    private KremsAlarmSQLiteHelper dbHelper;
    /**
     * The order is fixed because cursorToPegel reads positions 0 to 6 in exactly this sequence, so
     * adding or moving a column here means changing that mapper too.
     */
    private String[] allColumns = {
            COLUMN_PEGEL_ID,
            COLUMN_PEGEL_STATION_ID,
            COLUMN_PEGEL_GRANULARITY_add4,
            COLUMN_PEGEL_WASSERSTAND,
            COLUMN_PEGEL_TIMESTAMP,
            COLUMN_PEGEL_DATUM_ID_add4,
            COLUMN_PEGEL_ZEIT_ID_add4 };

    private Locale locale;

    public PegelDataSource(Context context) {
        dbHelper = KremsAlarmSQLiteHelper.getInstance(context);
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * Until this runs, database is null and every query or insert throws NullPointerException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        try{
            dbHelper.close();
        } catch (Exception e){
            Log.d("PegelDataSource", "Exception when closing dbHelper");
        }
    }

    /**
     * Returns the persisted row rather than the argument: either the stored row whose station,
     * timestamp and granularity match, or the new row re-read by its id. A new insert first fills
     * the date table and looks up the datum and zeit ids for the timestamp, then triggers
     * upsertPegelHierarchy, which may call back into this method for parents.
     */
    public Pegel insertPegel(Pegel p) {
        Pegel pegel = getPegelByUniqueAttr(p);
        if(pegel == null){
            Log.d(PegelDataSource.class.getSimpleName(),"Inserting a granularity-"+p.getGranularity()+" pegel into pegel: " + p);
            // Runs before the two lookups below, which read the datum and zeit ids for the same
            // timestamp.
            DatumZeitDataSource.updateDateTable(this.database, p.getTimestamp(), locale);
            long datum_id = DatumZeitDataSource.lookupDatumID(this.database, p.getTimestamp(), locale);
            long zeit_id = DatumZeitDataSource.lookupZeitID(this.database, p.getTimestamp(), locale);

            ContentValues values = new ContentValues();
            values.put(COLUMN_PEGEL_STATION_ID, p.getStation_id());
            values.put(COLUMN_PEGEL_GRANULARITY_add4, p.getGranularity());
            values.put(COLUMN_PEGEL_WASSERSTAND, p.getWasserstand());
            // Stored as a JSON datetime string; getPegelByUniqueAttr and
            // getHierarchicFPegelHistory compare against strings built with the same format, so
            // the format must stay in step across them.
            values.put(COLUMN_PEGEL_TIMESTAMP, Helper.formatDate(locale, p.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME));
            values.put(COLUMN_PEGEL_DATUM_ID_add4, datum_id);
            values.put(COLUMN_PEGEL_ZEIT_ID_add4, zeit_id);
            long insertId = database.insert(TABLE_PEGEL, null, values);
            Log.d("PegelDataSource", "Inserted pegel into DB: " + p.toString());
            // Re-reading by the new row id gives the returned object its generated id, which
            // upsertPegelHierarchy uses to look up the parent.
            pegel = getPegelById(insertId);
            upsertPegelHierarchy(pegel);
        } else {
            Log.d("insertPegel", "Pegel (" + p + ") is already in DB");
        }
        return pegel; // not necessarily same as param p!!
    }

    /**
     * Upserts data above granularity GR (until Root granularity)
     * When inserting a pegel, this method checks for its parent pegel.
     * If no parent pegel exists in the DB, a new one will be created.
     * If a parent was found, its calculations will be recalculated.
     * @param newPegel: pegel that was inserted / updated
     */
    private void upsertPegelHierarchy(Pegel newPegel){
        Log.d("upsertPegelHierarchy", "Upserting hierarchy above granularity-" + newPegel.getGranularity() + " pegel: " + newPegel);
        // An existing parent means only its average has to change; no new row is written.
        Long parentId = getParentId(newPegel.getId());
        if(parentId != null) {
            Log.d("upsertPegelHierarchy", "Parent found for pegel: " + newPegel + "; parentID=" + parentId);
            updatePegelParent(parentId);
        }
        else {
            Log.d("upsertPegelHierarchy", "No parent found for pegel: " + newPegel);
            // Granularity 0 counts as the root, so only rows above it get a parent created, and
            // this is what ends the upward recursion.
            if(newPegel.getGranularity() > 0) {
                Log.d("upsertPegelHierarchy", "Creating parent for pegel: " + newPegel);
                Pegel newParent = new Pegel();
                newParent.setStation_id(newPegel.getStation_id());
                // The long granularity is cast to int for Helper.getWiderGranularity; the result
                // becomes the parent's granularity and also selects the parent timestamp below.
                newParent.setGranularity(Helper.getWiderGranularity((int) newPegel.getGranularity()));
                newParent.setWasserstand(newPegel.getWasserstand()); // pre-aggregate
                newParent.setTimestamp(DatumZeitDataSource
                        .getParentTimestamp(newPegel.getTimestamp(), newParent.getGranularity(), locale));
                // Going through insertPegel reuses a matching parent that is already stored. A
                // newly inserted parent then runs upsertPegelHierarchy for its own parent, until
                // an existing ancestor or granularity 0 stops the chain.
                insertPegel(newParent);
            } else {
                Log.d("upsertPegelHierarchy", "Not inserting parent because granularity is already root-level");
            }
        }
    }

    /**
     * Sets the parent's wasserstand to the plain average of the rows the parentPegel view lists as
     * its children; children at 300, 310 and 320 give 310. Each child counts once regardless of
     * how many readings it averages itself, so a child built from 2 readings weighs as much as one
     * built from 60. Afterwards the parent goes through upsertPegelHierarchy, so its own parent is
     * re-averaged too, up to the root.
     */
    private void updatePegelParent(long parentId){
        Log.d("updateParentPegel", "updating wasserstand of pegel._id=" + parentId);
        // recalculate the parent's wasserstand as the avg of its children
        String updateParentStmt = "UPDATE pegel set wasserstand = ("
                + "\r\tSELECT"
                + "\r\t\tavg(p.wasserstand) as wasserstand"
                + "\r\tFROM"
                + "\r\t\tpegel p"
                + "\r\tWHERE"
                + "\r\t\tp._id IN ("
                + "\r\t\t\tSELECT child_id from parentPegel pp where pp.parent_id = " + parentId
                + "\t\t)"
                + "\r\t)"
                + "\rWHERE"
                + "\r\t_id = " + parentId;
        database.execSQL(updateParentStmt);
        // recursively update the upper hierarchies as well
        upsertPegelHierarchy(getPegelById(parentId));
    }

    /**
     * Returns the first parent_id the view lists for childId, or null when it lists none.
     */
    private Long getParentId(long childId){
        Long parentId = null;
        String select = "SELECT " + COLUMN_PARENTPEGEL_PARENT_ID_add4
                + "\r" + "FROM " + VIEW_PARENTPEGEL_add4 + " pp "
                + "\r" + "WHERE pp."+ COLUMN_PARENTPEGEL_CHILD_ID_add4
                + " = " + childId;
        Cursor cursor = this.database.rawQuery(select, new String[]{});
        if (cursor.moveToFirst()) {
            parentId = cursor.getLong(0);
        }
        cursor.close();
        return parentId;
    }

    /**
     * Returns granularity-12 (Calendar.MINUTE) rows, newest first by timestamp string. A negative
     * historySize returns every such row and 0 returns an empty list; asking for 5 when only 3
     * such rows exist returns those 3.
     */
    public List<Pegel> getPegelHistory(int historySize){
        List<Pegel> pegels = new ArrayList<Pegel>();
        Cursor cursor = database.query(TABLE_PEGEL,
                allColumns,
                COLUMN_PEGEL_GRANULARITY_add4 + " = " + Calendar.MINUTE,
                null,null,null,
                COLUMN_PEGEL_TIMESTAMP + " desc");

        // On an empty result isAfterLast is already true, so the loop adds nothing.
        cursor.moveToFirst();
        for(int i = 0;!cursor.isAfterLast() && (i < historySize || historySize < 0);i++){
            Pegel pegel = cursorToPegel(cursor);
            pegels.add(pegel);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        return pegels;
    }

    /**
     * Averages granularity-12 readings per group of the date and time tables. An hour or minute
     * that is not grouped comes back as the constant '00', a day as the group's first day. Bounds
     * compare day strings inclusively, so the time part of loadFrom and loadTo is ignored. The
     * select order (avg, datum, stunde, minute) must match cursorToFPegel.
     */
    public List<Pegel> getFPegelHistory
            (Date loadFrom, Date loadTo,
             boolean groupByMonat, boolean groupByTag, boolean groupByStunde, boolean groupByMinute){
        Log.d("FPegelHistory", "Getting history from "
                + Helper.formatDate(locale, loadFrom, Helper.DTS_FORMAT_DB_DATETIME) + " to "
                + Helper.formatDate(locale, loadTo, Helper.DTS_FORMAT_DB_DATETIME));

        List<Pegel> pegels = new ArrayList<Pegel>(0);
        // 'stdGroupValue' is a constant, so GROUP BY and ORDER BY always have a first term; with
        // every flag false, the whole range collapses into one averaged row. The date and time
        // tables join with no condition, pairing every day with every time. Days without readings
        // therefore still appear, with a null average. With only groupByTag set, each day in range
        // gives one row whose hour and minute are '00'.
        String select = "SELECT "
                + "\r  avg(" + COLUMN_PEGEL_WASSERSTAND + ") as wasserstand"
                + "\r  " + (groupByTag ? ",dd." + COLUMN_DATUM_DATUM : ",min(dd." + COLUMN_DATUM_DATUM + ") as " + COLUMN_DATUM_DATUM)
                + "\r" + "  " + (groupByStunde ? ",dz." + COLUMN_ZEIT_STUNDE : ",'00' as " + COLUMN_ZEIT_STUNDE)
                + "\r" + "  " + (groupByMinute ? ",dz." + COLUMN_ZEIT_MINUTE : ",'00' as " + COLUMN_ZEIT_MINUTE)
                + "\r" + "FROM "+ "\r"
                + "  " + TABLE_DATUM + " dd"
                + "\r" + "  " + "LEFT JOIN "+ TABLE_ZEIT + " dz"
                + "\r" + "  " + "LEFT JOIN "+ TABLE_PEGEL +" fp ON "
                +"fp." + COLUMN_PEGEL_DATUM_ID_add4 + " = "
                + " dd." + COLUMN_DATUM_ID
                + "\r" + "  \t" + "AND fp." + COLUMN_PEGEL_ZEIT_ID_add4 + " = "
                + "dz." + COLUMN_ZEIT_ID
                + "\r" + "     " + "AND fp." + COLUMN_PEGEL_GRANULARITY_add4 + " = " + Calendar.MINUTE
                + "\r" + "WHERE "
                + "\r" + "  " + COLUMN_DATUM_DATUM
                    + " >= '" + Helper.formatDate(locale, loadFrom,Helper.DTS_FORMAT_DB_DATE) + "'"
                + "\r" + "  " + " AND " + COLUMN_DATUM_DATUM
                    + " <= '" + Helper.formatDate(locale, loadTo,Helper.DTS_FORMAT_DB_DATE) + "'"
                + "\r" + "GROUP BY "
                + "\r" + "  'stdGroupValue'" + "\r"
                + (groupByMonat ? "  ,dd."+COLUMN_DATUM_MONAT +"\r" : "")
                + (groupByTag ? "  ,dd."+COLUMN_DATUM_DATUM +"\r" : "")
                + (groupByStunde ? "  ," + "dz." + COLUMN_ZEIT_STUNDE + "\r" : "")
                + "  " + (groupByMinute ? "  ," + "dz." + COLUMN_ZEIT_MINUTE + "\r" : "")
                + "ORDER BY "
                + "\r" + "  'stdGroupValue'" + "\r"
                + (groupByMonat ? "  ,dd."+COLUMN_DATUM_MONAT +" "+"asc"+" \r" : "")
                + (groupByTag ? "  ,dd."+COLUMN_DATUM_DATUM +" "+"asc"+" \r" : "")
                + (groupByStunde ? "  ,dz."+COLUMN_ZEIT_STUNDE +" "+"asc"+" \r" : "")
                + (groupByMinute ? "  ,dz."+COLUMN_ZEIT_MINUTE +" "+"asc"+" \r" : "")
                ;
        Cursor cursor = this.database.rawQuery(select, new String[]{});

        // go over each row, build Pegel object and add it to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Pegel pegel = cursorToFPegel(cursor);
            pegels.add(pegel);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        return pegels;
    }

    /**
     * Returns stored rows of exactly the given granularity whose timestamp string lies between the
     * two formatted bounds, both inclusive, ordered by timestamp string. Filtering p.granularity
     * in WHERE drops the date rows that found no pegel, so days without data are absent rather
     * than null.
     */
    public List<Pegel> getHierarchicFPegelHistory(Date loadFrom, Date loadTo, int granularity) {
        String loadFromStr = Helper.formatDate(locale, loadFrom, Helper.DTS_FORMAT_JSON_DATETIME);
        String loadToStr = Helper.formatDate(locale, loadTo, Helper.DTS_FORMAT_JSON_DATETIME);
        Log.d("FPegelHistory", "Getting hierarchic history from " + loadFromStr
                + " to " + loadToStr + " on granularity " + granularity);

        List<Pegel> pegels = new ArrayList<Pegel>(0);
        String select = "SELECT"
                + "\r\tp." + COLUMN_PEGEL_WASSERSTAND
                + "\r\t, p." + COLUMN_PEGEL_GRANULARITY_add4
                + "\r\t, p." + COLUMN_PEGEL_TIMESTAMP
                + "\r\t, dd." + COLUMN_DATUM_DATUM
                + "\r\t, dz." + COLUMN_ZEIT_ZEIT
                + "\r" + "FROM "
                + "\r\t" + TABLE_DATUM + " dd"
                + "\r\t" + "LEFT JOIN "+ TABLE_PEGEL +" p "
                + "ON p." + COLUMN_PEGEL_DATUM_ID_add4 + " = "
                + " dd." + COLUMN_DATUM_ID
                + "\r" + "\t" + "LEFT JOIN "+ TABLE_ZEIT + " dz "
                + "ON dz." + COLUMN_ZEIT_ID  + " = "  + "p." + COLUMN_PEGEL_ZEIT_ID_add4
                + " AND p." + COLUMN_PEGEL_GRANULARITY_add4 + " >= " + Calendar.HOUR_OF_DAY + ""
                + "\r" + "WHERE "
                + "\r\t" + "p." + COLUMN_PEGEL_GRANULARITY_add4 + " = " + granularity + ""
                + "\r\t" + "AND p." + COLUMN_PEGEL_TIMESTAMP
                + " >= '" + loadFromStr + "'"
                + "\r\t" + "AND p." + COLUMN_PEGEL_TIMESTAMP
                + " <= '" + loadToStr + "'"
                + "\r" + "ORDER BY "
                + "\r\t" + "p." + COLUMN_PEGEL_TIMESTAMP
                +"\r";
        Cursor cursor = this.database.rawQuery(select, new String[]{});

        // go over each row, build Pegel object and add it to list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Pegel pegel = cursorToHierarchicPegel(cursor);
            pegels.add(pegel);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        return pegels;
    }

    /**
     * Reads only columns 0 to 2 of the hierarchic select; id, station id, datum id and zeit id are
     * not set here.
     */
    private Pegel cursorToHierarchicPegel(Cursor cursor) {
        int c = 0;
        Pegel pegel = new Pegel();
        pegel.setWasserstand(cursor.getDouble(c++));
        pegel.setGranularity(cursor.getInt(c++));
        pegel.setTimestamp(Helper.getDateFromJSONtimestamp(locale, cursor.getString(c++)));
        return pegel;
    }

    /**
     * Reads columns by position in allColumns order, so it fits only cursors queried with
     * allColumns.
     */
    private Pegel cursorToPegel(Cursor cursor) {
        int c = 0;
        Pegel pegel = new Pegel();
        pegel.setId(cursor.getLong(c++));
        pegel.setStation_id(cursor.getLong(c++));
        pegel.setGranularity(cursor.getLong(c++));
        pegel.setWasserstand(cursor.getDouble(c++));
        pegel.setTimestamp(Helper.getDateFromJSONtimestamp(locale, cursor.getString(c++)));
        pegel.setDatum_id(cursor.getLong(c++));
        pegel.setZeit_id(cursor.getLong(c++));

        return pegel;
    }

    /**
     * Rebuilds a timestamp as day + 'T' + hour:minute:00+0000 and parses it in the JSON format;
     * for example, hour '14' and minute '05' give <day>T14:05:00+0000. A null hour or minute
     * column falls back to '00'.
     */
    private Pegel cursorToFPegel(Cursor cursor) {
        int c = 0;
        Pegel fPegel = new Pegel();
        fPegel.setWasserstand(cursor.getDouble(c++));               // COLUMN 0
        String day = cursor.getString(c++);                          // COLUMN 1
        String hour = "00";
        String minute = "00";
        // Each of these columns is read twice, once for the null check and again at c-1, because c
        // has already moved on.
        if(cursor.getString(c++) != null){
            hour  = cursor.getString(c-1);                           // COLUMN 2
        }
        if(cursor.getString(c++) != null){
            minute = cursor.getString(c-1);                           // COLUMN 3
        }
        String timestamp = day + "T" + hour + ":" + minute + ":" + "00+0000";
        fPegel.setTimestamp(Helper.getDateFromJSONtimestamp(locale, timestamp));
        return fPegel;
    }

    /**
     * Returns null when no row has this id.
     */
    private Pegel getPegelById(long pegelID){
        Pegel pegel = null;
        Cursor cursor = database.query(TABLE_PEGEL,
                allColumns, COLUMN_PEGEL_ID
                        + " = ?", new String[]{pegelID + ""}, null, null, null);
        if(cursor.moveToFirst())
            pegel = cursorToPegel(cursor);
        cursor.close();
        return pegel;
    }

    /**
     * Returns the newest granularity-12 row by timestamp string, or null when there is none.
     */
    public Pegel getCurrentPegel(){
        Pegel ret = null;
        Cursor cursor = database.query(TABLE_PEGEL,
                allColumns,
                COLUMN_PEGEL_GRANULARITY_add4 + " = " + Calendar.MINUTE,
                null,null,null,
                COLUMN_PEGEL_TIMESTAMP + " desc ");

        if(cursor.moveToFirst())
            ret = cursorToPegel(cursor);
        cursor.close();
        return ret;
    }

    /**
     * A row matches only when its station id and granularity agree and its stored string equals
     * the timestamp formatted exactly as insertPegel stores it. Returns the first match, or null.
     */
    private Pegel getPegelByUniqueAttr(Pegel pegel) {
        Pegel persistedPegel = null;
        Cursor cursor = database.query(TABLE_PEGEL,
                allColumns,
                COLUMN_PEGEL_STATION_ID + " = " + pegel.getStation_id()
                + " AND " + COLUMN_PEGEL_TIMESTAMP + " = '"
                    + Helper.formatDate(locale, pegel.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME) + "' "
                + " AND " + COLUMN_PEGEL_GRANULARITY_add4 + " = " + pegel.getGranularity(),
                null,null,null,null);
        if(cursor.moveToFirst())
            persistedPegel = cursorToPegel(cursor);
        cursor.close();
        return persistedPegel;
    }

    /**
     * function is spliced in as the SQL aggregate name, so 'max' gives the latest granularity-12
     * timestamp and 'min' the earliest, compared as strings. Grouping by a constant makes an empty
     * table yield no group, and HAVING drops a null aggregate, so both cases return null without
     * parsing anything.
     */
    public Date getMinMaxDTSfromPegel(String function){
        Date pegelDatum = null;
        String select = "SELECT " + function
                + "(" + COLUMN_PEGEL_TIMESTAMP + ") "
                + "\r" + "FROM " + TABLE_PEGEL
                + "\r" + "WHERE " + COLUMN_PEGEL_GRANULARITY_add4 + " = " + Calendar.MINUTE
                + "\r" + "GROUP BY 'anyValue'"
                + "\r" + "HAVING " + function
                + "(" + COLUMN_PEGEL_TIMESTAMP + ") is not null";
        Cursor cursor = this.database.rawQuery(select, new String[]{});

        if (cursor.moveToFirst()) {
            pegelDatum = Helper.getDateFromJSONtimestamp(locale, cursor.getString(0));
        }
        cursor.close();
        return pegelDatum;
    }

}
