/*
 * Reads and writes three user settings (alarm level, check interval in minutes, alarm sound type)
 * in one private SharedPreferences file. Each getter falls back to a built-in default when the key
 * has never been written, and each setter commits at once. reset writes those defaults back
 * through the setters.
 */
package net.soltedex.gasi.kremsalarm.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Handles (read/write/default values) interaction with android system settings
 *
 */
public class Settings {

/*
 * SETTING Values
 */

    private static final ALARM_PEGEL_SOUND_TYPE STANDARDVALUE_ALARM_PEGEL_SOUND_TYPE = ALARM_PEGEL_SOUND_TYPE.BEEP;
    /**
     * The sound type is stored under this key as the enum constant's name, not its ordinal.
     */
    private static final String PREFNAME_ALARM_SOUND_TYPE = "kremsalarm.settings.alarm.sound.type";
    /**
     * Renaming a constant makes stored values unreadable, because getAlarmSoundType converts them
     * back with valueOf.
     */
    public enum ALARM_PEGEL_SOUND_TYPE {BEEP, HW2H, KEIN};

    /**
     * Interval choices in minutes: 0, 15, 60 and 480 (8 hours).
     */
    public static final int PEGEL_CHECK_INTERVALL_MINS_FNIE = 0;
    public static final int PEGEL_CHECK_INTERVALL_MINS_F1 = 15;
    public static final int PEGEL_CHECK_INTERVALL_MINS_F2 = 60;
    public static final int PEGEL_CHECK_INTERVALL_MINS_F3 = 60 * 8;

    public enum PEGEL_HISTORY_ACCURATNESS {HIGH, MEDIUM, LOW};


/*
 * => => =>   A L A R M P E G E L  stuff   <= <= <=
 */

    private static final String PREFNAME_ALARMPEGEL_CM = "kremsalarm.settings.alarmpegel.cm";
    /**
     * Default returned by getAlarmpegelCM until a value is stored, and written back by reset.
     */
    private static final int STANDARDVALUE_ALARMPEGEL_CM = 196;

    public static int getAlarmpegelCM(Context ctx){
        // Every setting here lives in the same preferences file.
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getInt(PREFNAME_ALARMPEGEL_CM, STANDARDVALUE_ALARMPEGEL_CM);
    }

    /**
     * commit() writes synchronously and its boolean result is ignored, so a failed write goes
     * unnoticed here.
     */
    public static void setAlarmpegelCM(Context ctx, int alarmpegelCM){
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(PREFNAME_ALARMPEGEL_CM, alarmpegelCM);
        prefEditor.commit();
    }

/*
 * => => =>   P E R I O D I C   C H E C K
 */

    private static final String PREFNAME_PEGEL_CHECK_INTERVALL_MINS = "kremsalarm.settings.interval.length.mins";
    /**
     * Defaults to the 15-minute choice.
     */
    private static final int STANDARDVALUE_PEGEL_CHECK_INTERVALL_MINS = PEGEL_CHECK_INTERVALL_MINS_F1;

    public static int getPegelCheckIntervallMINS(Context ctx){
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getInt(PREFNAME_PEGEL_CHECK_INTERVALL_MINS, STANDARDVALUE_PEGEL_CHECK_INTERVALL_MINS);
    }

    public static void setPegelCheckIntervallMINS(Context ctx, int pegelCheckIntervallMINS){
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(PREFNAME_PEGEL_CHECK_INTERVALL_MINS, pegelCheckIntervallMINS);
        prefEditor.commit();
    }


/*
 * => => =>   A L A R M   S O U N D   S T U F F
 */

    public static ALARM_PEGEL_SOUND_TYPE getAlarmSoundType(Context ctx){
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        // The BEEP fallback matches STANDARDVALUE_ALARM_PEGEL_SOUND_TYPE, so an unset preference
        // and a reset one read the same.
        String setting_value = settings.getString(PREFNAME_ALARM_SOUND_TYPE, ALARM_PEGEL_SOUND_TYPE.BEEP.name());
        // valueOf throws IllegalArgumentException if the stored string is not a current constant
        // name.
        return ALARM_PEGEL_SOUND_TYPE.valueOf(setting_value);
    }

    public static void setAlarmSoundType(Context ctx, ALARM_PEGEL_SOUND_TYPE soundType){
        SharedPreferences settings = ctx.getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putString(PREFNAME_ALARM_SOUND_TYPE, soundType.name());
        prefEditor.commit();
    }

/*
 * => => =>   R E S E T    S T U F F
 */

    public static void reset(Context ctx){
        // Each setter commits on its own, so the three defaults are written in three separate
        // commits.
        setAlarmpegelCM(ctx, Settings.STANDARDVALUE_ALARMPEGEL_CM);
        setAlarmSoundType(ctx, Settings.STANDARDVALUE_ALARM_PEGEL_SOUND_TYPE);
        setPegelCheckIntervallMINS(ctx, Settings.STANDARDVALUE_PEGEL_CHECK_INTERVALL_MINS);
    }

    /**
     * Declared last, but as a compile-time constant it is already set when any method above runs.
     */
    private static final String GENERAL_PREFERENCES = "preferences";

}
