/*
 * Holds one row of water-level history: the level as display text and as centimetres, the change
 * in both forms, a timestamp string and an alarm level in whole centimetres. The constructor sets
 * all six values and each setter replaces one. Nothing is checked or converted, so whatever the
 * caller passes, including null strings, is stored and returned as is.
 */
package net.soltedex.gasi.kremsalarm;

/**
 * Encapsulates one entry in the history table.
 */
public class PegelListEntry {
	/**
	 * These initial values never show, because the only constructor assigns every field.
	 */
	private String wasserstandStr = "";
	private double wasserstandCM = 0;
	/**
	 * The numeric and text forms of the change are separate fields, so setting one leaves the
	 * other unchanged.
	 */
	private double wasserstandChangeCM = 0;
	private String wasserstandChangeStr = "";
	private String timestamp = "";
	private int alarmPegelCM = 0;

	public PegelListEntry(String wasserstand,
						  double wasserstandCM,
						  double wasserstandChange,
						  String wasserstandChangeStr,
						  String timestamp,
						  int alarmPegelCM) {
		this.wasserstandStr = wasserstand;
		this.wasserstandCM = wasserstandCM;
		this.wasserstandChangeCM = wasserstandChange;
		this.wasserstandChangeStr = wasserstandChangeStr;
		this.timestamp = timestamp;
		this.alarmPegelCM = alarmPegelCM;
	}
	
	public String getWasserstandStr() {
		return wasserstandStr;
	}
	
	public void setWasserstandStr(String wasserstand) {
		this.wasserstandStr = wasserstand;
	}
	
	public double getWasserstandChangeCM() {
		return wasserstandChangeCM;
	}
	
	public void setWasserstandChangeCM(double wasserstandChange) {
		this.wasserstandChangeCM = wasserstandChange;
	}
	
	public String getWasserstandChangeStr() {
		return wasserstandChangeStr;
	}

	public void setWasserstandChangeStr(String wasserstandChangeStr) {
		this.wasserstandChangeStr = wasserstandChangeStr;
	}

	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getAlarmPegelCM() {
		return alarmPegelCM;
	}

	public void setAlarmPegelCM(int alarmPegelCM) {
		this.alarmPegelCM = alarmPegelCM;
	}

	public double getWasserstandCM() {
		return wasserstandCM;
	}

	public void setWasserstandCM(double wasserstandCM) {
		this.wasserstandCM = wasserstandCM;
	}
}
