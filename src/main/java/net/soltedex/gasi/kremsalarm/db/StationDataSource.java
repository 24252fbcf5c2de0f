package net.soltedex.gasi.kremsalarm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

/**
 * Data access for the "station" table.
 */
public class StationDataSource {
    // Database fields
    private SQLiteDatabase database;
    private KremsAlarmSQLiteHelper dbHelper;

    /**
     * Order must match cursorToStation. unit has no column, so stations read back have a null
     * unit.
     */
    private String[] allColumns = { "_id",
            "stationskennung",
            "name",
            "gewaesser",
            "dbmsnr",
            "hzbnr",
            "latitude",
            "longitude",
            "vorwarn",
            "warn",
            "timestamp"
    };

    private Locale locale;

    public StationDataSource(Context context) {
        dbHelper = KremsAlarmSQLiteHelper.getInstance(context);
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * Must be called before any other method; until then database is null.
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
     * Inserts and rereads by the generated _id, so the returned station carries the stored id.
     */
    public Station insertStation(Station p) {

        ContentValues values = new ContentValues();
        values.put("stationskennung", p.getStationskennung());
        values.put("name", p.getName());
        values.put("gewaesser", p.getGewaesser());
        values.put("dbmsnr", p.getDBMSNR());
        values.put("hzbnr", p.getHZBNR());
        values.put("latitude", p.getLatitude());
        values.put("longitude", p.getLongitude());
        values.put("vorwarn", p.getVorwarn());
        values.put("warn", p.getWarn());
        values.put("timestamp",
                Helper.formatDate(locale, p.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME));

        long insertId = database.insert("station", null, values);

        Cursor cursor = database.query("station",
                allColumns, "_id"
                        + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        Station newStation = cursorToStation(cursor);
        cursor.close();
        return newStation;
    }

    /**
     * No ORDER BY, so the row order is whatever the table returns.
     */
    public List<Station> getAllStations() {
        List<Station> stations = new ArrayList<Station>();

        Cursor cursor = database.query("station",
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
     * _id and stationskennung are read as int.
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
     * Null when no row matches; if several match, the first is returned.
     */
    public Station getStationByStationskennung(long stationskennung){
        Station station = null;
        Cursor cursor = database.query("station",
                allColumns, "stationskennung"
                        + " = ?", new String[]{stationskennung + ""}, null, null, null);
        if(cursor.moveToFirst())
            station = cursorToStation(cursor);
        cursor.close();
        return station;
    }

    public Station getStationByID(long stationID){
        Station station = null;
        Cursor cursor = database.query("station",
                allColumns, "_id"
                        + " = ?", new String[]{stationID + ""}, null, null, null);
        if(cursor.moveToFirst())
            station = cursorToStation(cursor);
        cursor.close();
        return station;
    }

    /**
     * Removing no row is not an error.
     */
    public void deleteStation(long stationID){
        database.delete("station", "_id"
                + " = " + stationID, null);
        Log.d("Deletion", "Station deleted with stationID: " + stationID);
    }

    /**
     * Upsert keyed on stationskennung. On update the argument's id is overwritten and the argument
     * itself is returned, unit included. The insert path returns a reread object whose unit is
     * null.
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
     * Writes every persisted column except _id, selecting the row by the station's id.
     */
    private Station updateStation(Station station) {
        ContentValues values = new ContentValues();
        values.put("dbmsnr", station.getDBMSNR());
        values.put("gewaesser", station.getGewaesser());
        values.put("hzbnr", station.getHZBNR());
        values.put("latitude", station.getLatitude());
        values.put("longitude", station.getLongitude());
        values.put("name", station.getName());
        values.put("stationskennung", station.getStationskennung());
        values.put("timestamp",
                Helper.formatDate(locale, station.getTimestamp(), Helper.DTS_FORMAT_JSON_DATETIME));
        values.put("vorwarn", station.getVorwarn());
        values.put("warn", station.getWarn());

        database.update("station",
                values,
                "_id"
                        + " = ?", new String[]{station.getId() + ""});

        return station;
    }
}
