/*
 * Holds one water-level reading in centimetres for a station at a given granularity and moment,
 * plus the ids of its date and time rows. equals and hashCode use only station, timestamp and
 * granularity, so rows with different ids or levels but the same station, period and granularity
 * compare as equal.
 */
package net.soltedex.gasi.kremsalarm.db;

import java.util.Date;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

public class Pegel {

	public static final String PEGEL_UNIT = "cm";
	private long id;
	private long station_id;
	private double wasserstand;
	private Date timestamp;
	private long granularity;
	private long datum_id;
	private long zeit_id;
	
    @Override
    public boolean equals(Object obj) {
    	boolean ret = false;
    	if (this == obj) {
    		ret = true;
    	} else {
    		if (obj instanceof Pegel) {
    			Pegel other = (Pegel) obj;
    			// Two null timestamps count as the same.
    			boolean sameTimestamp = other.getTimestamp() == null ? this.getTimestamp() == null : other.getTimestamp().equals(this.getTimestamp());
    			if (other.getStation_id() == this.getStation_id() && sameTimestamp && other.getGranularity() == this.getGranularity()) {
    				ret = true;
    			}
    		}
    	}
    	return ret;
    }

    /**
     * Built from the same fields as equals, so equal readings share a hash.
     */
    @Override
    public int hashCode() {
    	return (int) (station_id * 31 + granularity) * 31 + (timestamp == null ? 0 : timestamp.hashCode());
    }
    
    /**
     * Orders by descending wasserstand, computing the other value minus this one and casting to
     * int, so differences below 1 truncate to 0. For example, 120.4 against 120.9 gives (int)0.5 =
     * 0, treated as equal. A null argument gives 1.
     */
    public int compareTo(Pegel pegel) {
    	if (pegel == null)
    		return 1;
    	return (int) (pegel.getWasserstand() - this.getWasserstand());
    }
	
	@Override
	public String toString() {
		// Formats the timestamp with the default locale at call time.
		return wasserstand + PEGEL_UNIT + " (" 
				+ Helper.formatDate(Locale.getDefault(), timestamp, Helper.DTS_FORMAT_TIMEDATE)
				+ ", id=" + id + ", gran=" + granularity + ")";
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public double getWasserstand() {
		return wasserstand;
	}
	public String getWasserstandFormatted() {
		return Helper.WASSERSTAND_FORMAT.format(getWasserstand()) + PEGEL_UNIT;
	}
	public void setWasserstand(double wasserstand) {
		this.wasserstand = wasserstand;
	}
	
	public long getId() {
		return id;
	}
	/**
	 * Returns this so further calls can be chained.
	 */
	public Pegel setId(long id) {
		this.id = id;
		return this;
	}
	public long getStation_id() {
		return station_id;
	}
	public void setStation_id(long station_id) {
		this.station_id = station_id;
	}
	public long getGranularity() {
		return granularity;
	}
	public void setGranularity(long granularity) {
		this.granularity = granularity;
	}
	public long getDatum_id() {
		return datum_id;
	}
	public void setDatum_id(long datum_id) {
		this.datum_id = datum_id;
	}
	public long getZeit_id() {
		return zeit_id;
	}
	public void setZeit_id(long zeit_id) {
		this.zeit_id = zeit_id;
	}
	
}
