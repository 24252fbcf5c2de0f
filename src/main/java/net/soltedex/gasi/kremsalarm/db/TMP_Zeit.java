/*
 * Holds one time entry with an id, zeit text, stunde and minute. equals and hashCode use only
 * stunde and minute, so entries with different id or zeit can still be equal. hashCode is
 * stunde*60+minute; for example, 14 and 5 give 845.
 */
package net.soltedex.gasi.kremsalarm.db;

public class TMP_Zeit {

    private long id;
    private String zeit;
    private long stunde;
    private long minute;

    public TMP_Zeit(){

    }

    public TMP_Zeit(long id, String zeit, long stunde, long minute) {
        super();
        this.id = id;
        this.zeit = zeit;
        this.stunde = stunde;
        this.minute = minute;
    }

    @Override
    public boolean equals(Object obj) {
        boolean same = false;
        if (this == obj) {
            same = true;
        } else if (obj instanceof TMP_Zeit) {
            TMP_Zeit other = (TMP_Zeit) obj;
            same = (other.stunde == stunde
                    && other.minute == minute);
        }
        return same;
    }

    /**
     * Built from the same fields as equals.
     */
    @Override
    public int hashCode() {
        return (int) (stunde * 60 + minute);
    }

    /**
     * Returns the other's stunde*60+minute minus this one's, so larger values order first; this
     * 10:00 against other 10:30 gives 30. Against null it returns 1.
     */
    public int compareTo(TMP_Zeit zeit) {
        return (zeit == null) ? 1 :
                (int) (zeit.stunde * 60 - stunde*60)
                        + (int) (zeit.minute - minute   );
    }

    @Override
    public String toString() {
        // Returns the zeit text, which stays null until set.
        return this.getZeit();
    }

    public String getZeit() {
        return zeit;
    }

    public void setZeit(String zeit) {
        this.zeit = zeit;
    }

    public long getId() {
        return id;
    }

    public TMP_Zeit setId(long id) {
        this.id = id;
        return this;
    }

    public long getStunde() {
        return stunde;
    }

    public void setStunde(long stunde) {
        this.stunde = stunde;
    }

    public long getMinute() {
        return minute;
    }

    public void setMinute(long minute) {
        this.minute = minute;
    }
}
