/*
 * Copies named keys from a JSONObject into a new Pegel (a time and a water level) or a new Station
 * (identifiers, name, water body, coordinates, unit, two limit values, time). Each key is read in
 * its own try block, so a missing or wrongly typed key only prints a stack trace and leaves that
 * field at its default while the others are still filled. Both methods therefore always return a
 * fresh object, never null. Timestamps arrive as strings and are turned into Dates by
 * Helper.getDateFromJSONtimestamp using the caller's Locale.
 */
package net.soltedex.gasi.kremsalarm;

import java.util.Date;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.tools.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPegel {
    public final static String PARAMETER_TYP = "Pegel";

    /**
     * Keys read by parseJSONPegel; TIMESTAMP is also read by parseJSONStation.
     */
    private final static String WASSERSTAND = "Wasserstand";
    private final static String TIMESTAMP = "Timestamp";

    /**
     * Keys read only by parseJSONStation; each must match the JSON field name exactly, including
     * case.
     */
    private final static String STATIONSKENNUNG="Stationskennung";
    private final static String NAME="Name";
    private final static String GEWAESSER="Gewaesser";
    private final static String DBMSNR="DBMSNR";
    private final static String HZBNR="HZBNR";
    private final static String LATITUDE="Latitude";
    private final static String LONGITUDE="Longitude";
    private final static String UNIT="Unit";
    private final static String VORWARN="Vorwarn";
    private final static String WARN="Warn";


    /**
     * Only the Timestamp and Wasserstand keys are used; any other keys in the object are ignored.
     */
    public static Pegel parseJSONPegel(JSONObject jsonObject, Locale loc) {
        Pegel p = new Pegel();
        try {
            String timestampSTR = jsonObject.getString(TIMESTAMP);
            // Only JSONException is caught, so anything else thrown by Helper while converting the
            // string reaches the caller.
            Date parsedDate = Helper.getDateFromJSONtimestamp(loc, timestampSTR);
            p.setTimestamp(parsedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            p.setWasserstand(jsonObject.getDouble(WASSERSTAND));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Reads eleven keys independently, so an object holding only Name and Latitude still yields a
     * Station with just those two fields set.
     */
    public static Station parseJSONStation(JSONObject jsonObject, Locale loc) {
        Station s = new Station();

        try {
            s.setStationskennung(jsonObject.getInt(STATIONSKENNUNG));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setName(jsonObject.getString(NAME));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setGewaesser(jsonObject.getString(GEWAESSER));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setDBMSNR(jsonObject.getString(DBMSNR));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setHZBNR(jsonObject.getString(HZBNR));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setLatitude(jsonObject.getDouble(LATITUDE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setLongitude(jsonObject.getDouble(LONGITUDE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setUnit(jsonObject.getString(UNIT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setVorwarn(jsonObject.getDouble(VORWARN));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            s.setWarn(jsonObject.getDouble(WARN));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Read last, converted the same way as in parseJSONPegel.
            String timestampSTR = jsonObject.getString(TIMESTAMP);
            Date parsedDate = Helper.getDateFromJSONtimestamp(loc, timestampSTR);
            s.setTimestamp(parsedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }
}
