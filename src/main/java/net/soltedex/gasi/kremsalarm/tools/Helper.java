/*
 * Date formatting and parsing with fixed patterns, stepping between Calendar field granularities,
 * number formats for water levels, month boundaries and a share-the-app chooser, all as stateless
 * static helpers. Each date call builds a new SimpleDateFormat or Calendar from the given Locale,
 * so no date formatter is kept between calls. Parsing reports failure by returning null instead of
 * throwing, so callers must check the result.
 */
package net.soltedex.gasi.kremsalarm.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.R;

public class Helper {

    /*
     * => => =>   D A T E    S T U F F   <= <= <=
     */
    public static final String DTS_FORMAT_DATE = "dd.MM.yyyy";
    public static final String DTS_FORMAT_TIME = "HH:mm";
    public static final String DTS_FORMAT_DATETIME = DTS_FORMAT_DATE + " " + DTS_FORMAT_TIME;
    public static final String DTS_FORMAT_TIMEDATE = DTS_FORMAT_TIME + ", " + DTS_FORMAT_DATE; // For lists

    public static final String DTS_FORMAT_DB_DATE = "yyyy-MM-dd";
    /**
     * The ":00" after the minutes is literal text, so seconds always print as zero, e.g. 14:05
     * becomes "14:05:00".
     */
    public static final String DTS_FORMAT_DB_TIME = "HH:mm:00";
    public static final String DTS_FORMAT_DB_DATETIME = DTS_FORMAT_DB_DATE + ", " + DTS_FORMAT_TIME;

    /**
     * A null date yields an empty string rather than an exception, so callers can pass optional
     * timestamps straight through.
     */
    public static String formatDate(Locale loc, Date dts, String formatString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, loc);
        return dts != null ? dateFormat.format(dts) : "";
    }

    /**
     * The trailing Z is an RFC 822 zone offset such as "+0100", so the input needs a numeric
     * offset after the seconds.
     */
    public static final String DTS_FORMAT_JSON_DATETIME = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static Date getDateFromJSONtimestamp(Locale loc, String timestampSTR) {
        // Returns null when the text does not match the pattern, because getDateFromString catches
        // the ParseException.
        return Helper.getDateFromString(loc, timestampSTR, DTS_FORMAT_JSON_DATETIME);
    }

    /**
     * Steps a Calendar field one unit coarser along MINUTE, HOUR_OF_DAY, DAY_OF_MONTH, MONTH,
     * YEAR, ERA, e.g. MINUTE gives HOUR_OF_DAY; ERA and any other field come back unchanged.
     */
    public static int getWiderGranularity(int granularityIn) {
        int granularityOut = granularityIn;
        switch(granularityIn) {
            case Calendar.YEAR: granularityOut = Calendar.ERA;
                break;
            case Calendar.MONTH: granularityOut = Calendar.YEAR;
                break;
            case Calendar.DAY_OF_MONTH: granularityOut = Calendar.MONTH;
                break;
            case Calendar.HOUR_OF_DAY: granularityOut = Calendar.DAY_OF_MONTH;
                break;
            case Calendar.MINUTE: granularityOut = Calendar.HOUR_OF_DAY;
                break;
            default:
        }
        return granularityOut;
    }

    /**
     * Mirror of getWiderGranularity, one unit finer, e.g. HOUR_OF_DAY gives MINUTE; MINUTE and any
     * other field come back unchanged.
     */
    public static int getFinerGranularity(int granularityIn) {
        int granularityOut = granularityIn;
        switch(granularityIn) {
            case Calendar.ERA: granularityOut = Calendar.YEAR;
                break;
            case Calendar.YEAR: granularityOut = Calendar.MONTH;
                break;
            case Calendar.MONTH: granularityOut = Calendar.DAY_OF_MONTH;
                break;
            case Calendar.DAY_OF_MONTH: granularityOut = Calendar.HOUR_OF_DAY;
                break;
            case Calendar.HOUR_OF_DAY: granularityOut = Calendar.MINUTE;
                break;
            default:
        }
        return granularityOut;
    }

    /**
     * Formats timestamp1 for a list, comparing only the dd.MM.yyyy day strings of both timestamps:
     * on the same day the result is just "HH:mm", otherwise "HH:mm, dd.MM.yyyy". For example 14:05
     * against a reference on another day gives "14:05, " followed by the date.
     */
    public static String formatListTimeDate(Date timestamp1, Date timestamp2, Locale locale) {
        if (timestamp2 == null) {
            // A missing reference becomes the epoch, so the full time-and-date form is shown
            // unless timestamp1 falls on that same day.
            timestamp2 = new Date(0);
        }
        // similar dated -> just the time
        SimpleDateFormat dateFormat = new SimpleDateFormat(DTS_FORMAT_DATE, locale);
        String formattedT1 = dateFormat.format(timestamp1);
        String formattedT2 = dateFormat.format(timestamp2);
        SimpleDateFormat df;
        if (formattedT1.equals(formattedT2)) {
            df = new SimpleDateFormat(DTS_FORMAT_TIME, locale);
        } else {
            df = new SimpleDateFormat(DTS_FORMAT_TIMEDATE, locale);
        }
        return df.format(timestamp1);

    }

    /**
     * One fixed decimal with grouping, e.g. 1234.56 prints as "1,234.6" with the separators of the
     * default locale.
     */
    public static final DecimalFormat WASSERSTAND_FORMAT = new DecimalFormat("#,###,###,##0.0");
    /**
     * The positive subpattern adds an explicit plus sign, so 12.34 prints "+12.3" and -5 prints
     * "-5.0".
     */
    public static final DecimalFormat WASSERSTAND_DIFF_FORMAT_SIGNED = new DecimalFormat("+#,###,###,##0.0;-#,###,###,##0.0");

    /**
     * Builds a plain-text ACTION_SEND intent from string resources and lets the user pick the app
     * through a chooser titled with the share label.
     */
    public static void tellAfriend(Context ctx) {
        Intent senderIntent = new Intent(Intent.ACTION_SEND);
        String share = ctx.getString(R.string.lbl_share);
        String suggestion_email_subject = ctx.getString(R.string.share_suggestion_email_subject);
        String suggestion_email_text = ctx.getString(R.string.share_suggestion_email_text_p1_intro) +
                "\n\n" +
                ctx.getString(R.string.share_suggestion_email_text_p2_download_at_google_play) +
                "\n" +
                ctx.getString(R.string.link_pegelalarm_on_google_play) +
                "\n\n" +
                ctx.getString(R.string.share_suggestion_email_text_p3_bye);
        senderIntent.setType("text/plain");
        // An empty recipient array leaves the address field blank for the user to fill in.
        senderIntent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        senderIntent.putExtra(Intent.EXTRA_SUBJECT, suggestion_email_subject);
        senderIntent.putExtra(Intent.EXTRA_TEXT, suggestion_email_text);
        ctx.startActivity(Intent.createChooser(senderIntent, share));
        Log.d("Stats", "App-Tip was shared!");
    }

    /**
     * Returns null and prints the stack trace when the text does not match formatString.
     */
    public static Date getDateFromString(Locale locale, String dtsStr, String formatString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, locale);
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(dtsStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }


    /**
     * month is 1-based and is shifted to Calendar's 0-based field. clear() zeroes the time fields,
     * so the result is midnight of the last day; for month 2 of a leap year getActualMaximum gives
     * 29.
     */
    public static Date getLastDayOfMonth(Locale locale, int year, int month) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month-1);

        int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);

        return cal.getTime();
    }

    /**
     * Same 1-based month handling as getLastDayOfMonth, returning midnight of day 1 of that month.
     */
    public static Date getFirstDayOfMonth(Locale locale, int year, int month) {
        Calendar cal = Calendar.getInstance(locale);
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month-1);

        cal.set(Calendar.DAY_OF_MONTH, 1);

        return cal.getTime();
    }



}
