/*
 * Stores Station objects in the station table and reads them back through the shared SQLite
 * helper. open() must run before any query or write, because only it sets database. insertUpdate
 * uses stationskennung as the key: an unknown one is inserted and re-read, while a known one
 * overwrites the stored row with the same id. Every read maps rows through cursorToStation, which
 * depends on the allColumns order.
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
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

public class StationDataSource {
    // Database fields
    private SQLiteDatabase database;
    private KremsAlarmSQLiteHelper dbHelper;

    /**
     * Order must match cursorToStation, which reads positions 0 to 10 in this sequence.
     */
    private String[] allColumns = { COLUMN_STATION_ID,
            COLUMN_STATION_STATIONSKENNUNG,
            COLUMN_STATION_NAME,
            COLUMN_STATION_GEWAESSER,
            COLUMN_STATION_DBMSNR,
            COLUMN_STATION_HZBNR,
            COLUMN_STATION_LATITUDE,
            COLUMN_STATION_LONGITUDE,
            COLUMN_STATION_VORWARN,
            COLUMN_STATION_WARN,
            COLUMN_STATION_TIMESTAMP
    };

    private Locale locale;

    public StationDataSource(Context context) {
        dbHelper = KremsAlarmSQLiteHelper.getInstance(context);
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * Until this runs, database is null and every other call throws NullPointerException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        try{
            dbHelper.close();
        } catch (Exception e){
            Log.d("StationDataSource", "Exception when closing dbHelper");
        }
    }

    /**
     * Writes every listed field except id, then re-reads the new row by its generated id. The
     * returned Station therefore carries that id and the timestamp as parsed back from its stored
     * JSON datetime string.
     */
    public Station insertStation(Station p) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_STATION_STATIONSKENNUNG, p.getStationskennung());
        values.put(COLUMN_STATION_NAME, p.getName());
        values.put(COLUMN_STATION_GEWAESSER, p.getGewaesser());
        values.put(COLUMN_STATION_DBMSNR, p.getDBMSNR());
        values.put(COLUMN_STATION_HZBNR, p.getHZBNR());
        values.put(COLUMN_STATION_LATITUDE, p.getLatitude());
        values.put(COLUMN_STATION_LONGITUDE, p.getLongitude());
        values.put(COLUMN_STATION_VORWARN, p.getVorwarn());
        values.put(COLUMN_STATION_WARN, p.getWarn());
        values.put(COLUMN_STATION_TIMESTAMP,
                Helper.formatDate(locale, p.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME));

        long insertId = database.insert(TABLE_STATION, null, values);

        Cursor cursor = database.query(TABLE_STATION,
                allColumns, COLUMN_STATION_ID
                        + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Station newStation = cursorToStation(cursor);
        cursor.close();
        return newStation;
    }

    /**
     * Returns one Station per row in whatever order SQLite yields without ORDER BY; an empty table
     * gives an empty list.
     */
    public List<Station> getAllStations() {
        List<Station> stations = new ArrayList<Station>();

        Cursor cursor = database.query(TABLE_STATION,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Station station = cursorToStation(cursor);
            stations.add(station);
            cursor.moveToNext();
        }
        // close the cursor
        cursor.close();
        return stations;
    }

    /**
     * Positions 0 to 10 follow allColumns; the timestamp is parsed with the same JSON datetime
     * format the writers use.
     */
    private Station cursorToStation(Cursor cursor) {
        int c = 0;
        Station station = new Station();
        station.setId(cursor.getInt(c++));
        station.setStationskennung(cursor.getInt(c++));
        station.setName(cursor.getString(c++));
        station.setGewaesser(cursor.getString(c++));
        station.setDBMSNR(cursor.getString(c++));
        station.setHZBNR(cursor.getString(c++));
        station.setLatitude(cursor.getDouble(c++));
        station.setLongitude(cursor.getDouble(c++));
        station.setVorwarn(cursor.getDouble(c++));
        station.setWarn(cursor.getDouble(c++));
        station.setTimestamp(Helper.getDateFromJSONtimestamp(locale, cursor.getString(c++)));
        return station;
    }


    /**
     * Returns the first row with this stationskennung, or null when there is none.
     */
    public Station getStationByStationskennung(long stationskennung){
        Station station = null;
        Cursor cursor = database.query(TABLE_STATION,
                allColumns, COLUMN_STATION_STATIONSKENNUNG
                        + " = ?", new String[]{stationskennung + ""}, null, null, null);
        if(cursor.moveToFirst())
            station = cursorToStation(cursor);
        cursor.close();
        return station;
    }

    public Station getStationByID(long stationID){
        Station station = null;
        Cursor cursor = database.query(TABLE_STATION,
                allColumns, COLUMN_STATION_ID
                        + " = ?", new String[]{stationID + ""}, null, null, null);
        if(cursor.moveToFirst())
            station = cursorToStation(cursor);
        cursor.close();
        return station;
    }

    /**
     * Deletes by row id, not by stationskennung; an unknown id deletes nothing.
     */
    public void deleteStation(long stationID){
        database.delete(TABLE_STATION, COLUMN_STATION_ID
                + " = " + stationID, null);
        Log.d("Deletion", "Station deleted with stationID: " + stationID);
    }

    /**
     * When the stationskennung is already stored, the stored id is set on the argument and that
     * row is overwritten; the returned object is the argument itself, not a re-read row. An
     * unknown stationskennung goes through insertStation instead and returns a fresh object.
     */
    public Station insertUpdate(Station nonPersistantStation) {
        Station persistedStation = getStationByStationskennung(nonPersistantStation.getStationskennung());
        if(persistedStation == null){
            persistedStation = insertStation(nonPersistantStation);
        } else {
            persistedStation = updateStation(nonPersistantStation.setId(persistedStation.getId()));
        }
        return persistedStation;
    }

    /**
     * Overwrites every listed column, stationskennung included, in the row whose id the argument
     * carries, and returns the argument unchanged. An id that matches no row updates nothing.
     */
    private Station updateStation(Station station) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATION_DBMSNR, station.getDBMSNR());
        values.put(COLUMN_STATION_GEWAESSER, station.getGewaesser());
        values.put(COLUMN_STATION_HZBNR, station.getHZBNR());
        values.put(COLUMN_STATION_LATITUDE, station.getLatitude());
        values.put(COLUMN_STATION_LONGITUDE, station.getLongitude());
        values.put(COLUMN_STATION_NAME, station.getName());
        values.put(COLUMN_STATION_STATIONSKENNUNG, station.getStationskennung());
        values.put(COLUMN_STATION_TIMESTAMP,
                Helper.formatDate(locale, station.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME));
        values.put(COLUMN_STATION_VORWARN, station.getVorwarn());
        values.put(COLUMN_STATION_WARN, station.getWarn());

        database.update(TABLE_STATION,
                values,
                COLUMN_STATION_ID
                        + " = ?", new String[]{station.getId() + ""});

        return station;
    }
}
