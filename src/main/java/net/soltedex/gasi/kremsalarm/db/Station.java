/*
 * Holds one station's stationskennung, name, gewaesser, DBMSNR, HZBNR, coordinates, vorwarn and
 * warn values, unit, timestamp and row id as a plain mutable bean filled by StationDataSource.
 * Identity rests on stationskennung, name and gewaesser, with the latter two compared ignoring
 * case; id, coordinates and the remaining fields play no part in equals.
 */
package net.soltedex.gasi.kremsalarm.db;

import java.util.Date;

public class Station {

    private long id;
    private long stationskennung;
    private String name;
    private String gewaesser;
    private String DBMSNR;
    private String HZBNR;
    private double latitude;
    private double longitude;
    private double vorwarn;
    private double warn;
    private String unit;
    private Date timestamp;

    public Station(){

    }

    public Station(long id,long stationskennung, String name, String gewaesser, String dBMSNR,
                   String hZBNR, double latitude, double longitude, double vorwarn, double warn,
                   String unit, Date downloadTimestamp) {
        super();
        this.id = id;
        this.stationskennung = stationskennung;
        this.name = name;
        this.gewaesser = gewaesser;
        DBMSNR = dBMSNR;
        HZBNR = hZBNR;
        this.latitude = latitude;
        this.longitude = longitude;
        this.vorwarn = vorwarn;
        this.warn = warn;
        this.unit = unit;
        this.timestamp = downloadTimestamp;
    }

    /**
     * A null name or gewaesser on obj throws NullPointerException, while a null one on this object
     * only makes the comparison false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        } else if (obj instanceof Station) {
            Station other = (Station) obj;
            same = (other.getStationskennung() == getStationskennung()
                    && other.getName().equalsIgnoreCase(getName())
                    && other.getGewaesser().equalsIgnoreCase(getGewaesser())
                    );
        }
        return same;
    }

    /**
     * Built from stationskennung alone, as name and gewaesser compare ignoring case.
     */
    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of stationskennung.
        return (int) stationskennung;
    }

    /**
     * Returns the other stationskennung minus this one, so larger numbers sort first: this 5
     * against other 8 gives 3, placing this after. Against null it returns 1. Station does not
     * declare Comparable, so callers invoke this directly.
     */
    public int compareTo(Station station) {
        return (station == null) ? 1 :
                (int) (station.getStationskennung() - getStationskennung());
    }

    @Override
    public String toString() {
        // Only gewaesser is shown, so two stations on the same gewaesser print alike.
        return this.gewaesser;
    }

    public long getStationskennung() {
        return stationskennung;
    }

    /**
     * Takes an int that widens into the long field; cursorToStation passes a getInt value here.
     */
    public void setStationskennung(int stationskennung) {
        this.stationskennung = stationskennung;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGewaesser() {
        return gewaesser;
    }

    public void setGewaesser(String gewaesser) {
        this.gewaesser = gewaesser;
    }

    public String getDBMSNR() {
        return DBMSNR;
    }

    public void setDBMSNR(String dBMSNR) {
        DBMSNR = dBMSNR;
    }

    public String getHZBNR() {
        return HZBNR;
    }

    public void setHZBNR(String hZBNR) {
        HZBNR = hZBNR;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getVorwarn() {
        return vorwarn;
    }

    public void setVorwarn(double vorwarn) {
        this.vorwarn = vorwarn;
    }

    public double getWarn() {
        return warn;
    }

    public void setWarn(double warn) {
        this.warn = warn;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns this, so insertUpdate can copy a stored id onto the incoming object inline.
     */
    public Station setId(long id) {
        this.id = id;
        return this;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
