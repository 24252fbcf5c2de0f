/*
 * Robolectric tests of the level history screen: openHistory queues a made-up download of evenly
 * spaced readings, runs the download service and opens ActivityHistory. Each test then clicks or
 * drags on the screen and checks one of these: the range label through rangeText, the chart
 * holder's child, the arrows' enabled state or the latest toast.
 */
package net.soltedex.gasi.kremsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RangeSeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTestBase {

	/** Downloads readings twelve hours apart from daysBack days ago on, then opens the history. */
	private ActivityHistory openHistory(int daysBack, int days) {
		// Two readings a day, rising by one from 100, so days 45 gives 90 values from 100 to 189.
		double[] levels = new double[2 * days];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = 100 + i;
		}
		// The date handed to feed is the newest reading, (n - 1) half days after the start, so 90
		// readings span 44.5 days.
		feeds.put("/pegel/100_aktuell.json", feed(new Date(quarterHour(daysBack).getTime() + (levels.length - 1) * DAY / 2), DAY / 2, levels));
		startService();
		ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		idle();
		return history;
	}

	private static String day(Date d) {
		// Locale.US with a purely numeric pattern gives the same text on any machine.
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(d);
	}

	private static String rangeText(ActivityHistory history) {
		return ((TextView) history.findViewById(R.id.textView_selected_history_range)).getText().toString();
	}

	@Test
	public void historyChartsTheLastMonthAndMovesAMonthBackAndForth() {
		ActivityHistory history = openHistory(45, 45);
		Calendar monthAgo = Calendar.getInstance();
		Date now = monthAgo.getTime();
		monthAgo.add(Calendar.MONTH, -1);

		assertEquals(day(monthAgo.getTime()) + " - " + day(now), rangeText(history));
		ViewGroup chart = history.findViewById(R.id.linearlayout_pegelverlaufChart);
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);

		// A month further back would pass the 45-day history, so the start clamps to the oldest
		// reading and the left arrow disables.
		history.findViewById(R.id.imageView_go_to_left).performClick();
		// stops at the oldest reading, 45 days back
		assertEquals(day(quarterHour(45)) + " - " + day(monthAgo.getTime()), rangeText(history));
		assertFalse(history.findViewById(R.id.imageView_go_to_left).isEnabled());
		assertTrue(history.findViewById(R.id.imageView_go_to_right).isEnabled());

		// Going forward again, the end clamps to the newest reading rather than to today.
		history.findViewById(R.id.imageView_go_to_right).performClick();
		// stops at the newest reading, half a day ago
		assertEquals(day(monthAgo.getTime()) + " - " + day(new Date(quarterHour(0).getTime() - DAY / 2)), rangeText(history));
	}

	@Test
	public void draggingTheRangeBarNarrowsTheRangeToTimesOfDay() {
		ActivityHistory history = openHistory(45, 45);
		ViewGroup holder = history.findViewById(R.id.linearLayout_history_rangeseekbar);
		RangeSeekBar<?> bar = (RangeSeekBar<?>) holder.getChildAt(0);
		View oldChart = ((ViewGroup) history.findViewById(R.id.linearlayout_pegelverlaufChart)).getChildAt(0);
		// Twelve dp in screen pixels, taken as the inset of the bar's track at each end.
		float r = 12 * app.getResources().getDisplayMetrics().density;
		// the left thumb to 98 %: the last 13 to 15 hours, holding the reading of half a day ago
		float x = r + 0.98f * (bar.getWidth() - 2 * r);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 10, 0));
		String whileMoving = rangeText(history);
		// While dragging, both ends show the day plus hour and minute.
		assertTrue(whileMoving, whileMoving.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d - \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		// Compared by reference: the chart stays the same instance, so it is not rebuilt until the
		// thumb is released.
		assertTrue(oldChart == ((ViewGroup) history.findViewById(R.id.linearlayout_pegelverlaufChart)).getChildAt(0));

		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10, 0));
		assertFalse(oldChart == ((ViewGroup) history.findViewById(R.id.linearlayout_pegelverlaufChart)).getChildAt(0));
	}

	@Test
	public void toastNamesTheRangeWhenNoGranularityHasRows() {
		// Readings from 75 to 65 days back all fall before the default one-month window.
		ActivityHistory history = openHistory(75, 10);
		assertEquals("Für " + rangeText(history) + " sind keine Daten verfügbar!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) history.findViewById(R.id.linearlayout_pegelverlaufChart)).getChildCount());
	}
}
