/*
 * Checks the main screen from start to finish: a service start, its binding and the repeating
 * check, the level, threshold and history shown for a known feed, the upright threshold bar, the
 * warn-level info toggle and the Pegelalarm dialog.
 */
package net.soltedex.gasi.kremsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import net.soltedex.gasi.kremsalarm.tools.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CurrentPegelTest extends AppTestBase {

	/**
	 * Resource id the ImageView's drawable was loaded from; the view must hold a drawable created
	 * from a resource.
	 */
	private static int imageOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startStartsAndBindsTheServiceAndSchedulesTheCheck() {
		ActivityCurrentPegel activity = openMainScreen(150);

		// The activity is not inspected here; opening it is what must start the service, bind to
		// it and schedule the alarm.
		assertNotNull(nextStartedService(PegelDownloadService.class));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(AlarmManager.class);
		assertEquals(15 * 60 * 1000L, shadowOf(alarmManager).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void mainScreenShowsLevelThresholdAndHistory() {
		Settings.setAlarmpegelCM(app, 300);
		// Sixteen readings from 290 up to 320 in steps of 2, so the newest is 320.
		double[] levels = new double[16];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = 290 + 2 * i;
		}
		ActivityCurrentPegel activity = openMainScreen(levels);

		assertEquals("KremsAlarm - 320.0cm", activity.getTitle().toString());
		assertEquals("Pegel: 320.0 cm", ((TextView) activity.findViewById(R.id.textView_luft_current_pegel)).getText().toString());
		assertEquals("Alarm ab: 300.0 cm", ((TextView) activity.findViewById(R.id.textView_luft_ueber_alarmgrenze)).getText().toString());
		// 300 lies between the station's Vorwarn 250 and Warn 350
		assertEquals(R.drawable.logo_olive_pixel, imageOf(activity.findViewById(R.id.imageView_alarmgrenze)));
		// The bad smiley shows because 320 is at or above the threshold of 300.
		assertEquals(R.drawable.smiley_bad, imageOf(activity.findViewById(R.id.imageView_smiley)));

		ListAdapter list = activity.getListView().getAdapter();
		// One fewer row than the 16 readings downloaded.
		assertEquals(15, list.getCount());
		View newest = list.getView(0, null, activity.getListView());
		assertEquals("320.0cm", ((TextView) newest.findViewById(R.id.textView_pegel_wasserstand)).getText().toString());
		// The newest row is first and shows the unchanged indicator; the second row holds 318,
		// which is 2 below the row above it.
		assertEquals(R.drawable.unchanged, imageOf(newest.findViewById(R.id.imageView_pegel_change_up_down_indicator)));
		View second = list.getView(1, null, activity.getListView());
		assertEquals("-2.0cm", ((TextView) second.findViewById(R.id.textView_pegel_change_up_down_text)).getText().toString());
		assertEquals(R.drawable.down, imageOf(second.findViewById(R.id.imageView_pegel_change_up_down_indicator)));
		// Row 10 holds 320 - 2 * 10 = 300, exactly the threshold, and is red; row 11 holds 298 and
		// stays transparent.
		assertEquals(Color.RED, ((ColorDrawable) list.getView(10, null, activity.getListView()).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getView(11, null, activity.getListView()).getBackground()).getColor());
	}

	@Test
	public void draggingTheThresholdBarSavesRedrawsAndRestartsTheService() {
		ActivityCurrentPegel activity = openMainScreen(150, 160);
		// Clearing the queue means the later check only sees a start that the drag caused.
		shadowOf(app).clearStartedServices();
		VerticalSeekBar bar = activity.findViewById(R.id.seekBar_alarmgrenze);
		float y = bar.getHeight() / 4f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, y, 0));

		// Repeats VerticalSeekBar's formula with 600 as the max: a quarter of the way down gives
		// 600 - 150 = 450, well above the current level of 160, hence the red bar and the good
		// smiley.
		int expected = 600 - (int) (600 * y / bar.getHeight());
		assertEquals(expected, Settings.getAlarmpegelCM(app));
		assertEquals("Alarm ab: " + (double) expected + " cm", ((TextView) activity.findViewById(R.id.textView_luft_ueber_alarmgrenze)).getText().toString());
		assertEquals(R.drawable.red_pixel, imageOf(activity.findViewById(R.id.imageView_alarmgrenze)));
		assertEquals(R.drawable.smiley_good, imageOf(activity.findViewById(R.id.imageView_smiley)));
		assertNotNull(nextStartedService(PegelDownloadService.class));
	}

	@Test
	public void tappingTheWarnLevelsShowsAndHidesTheInfoTexts() {
		ActivityCurrentPegel activity = openMainScreen(150);
		View bands = activity.findViewById(R.id.include_warnstufen_background);
		int[] infos = { R.id.textView_info_red, R.id.textView_info_olive, R.id.textView_info_green };

		// The first tap shows all three texts and a second tap hides them again.
		bands.performClick();
		for (int id : infos) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		bands.performClick();
		for (int id : infos) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void pegelalarmDialogShowsThePageOpensTheStoreAndCancels() throws Exception {
		ActivityCurrentPegel activity = openMainScreen(150);
		// The button is found by its visible text, so changing that string would break this
		// lookup.
		assertTrue(viewWithText(activity.getWindow().getDecorView(), "Pegelalarm").performClick());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView page = dialog.findViewById(R.id.webview_move2pegelalarm);
		assertEquals("file:///android_asset/move2pegelalarm.html", shadowOf(page).getLastLoadedUrl());
		// read() returns -1 for an empty file, so this asserts the asset exists and has content.
		assertTrue(app.getAssets().open("move2pegelalarm.html").read() > 0);

		dialog.findViewById(R.id.btn_dlg_download_pa).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.link_pegelalarm_on_google_play), store.getDataString());
		// Opening the store leaves the dialog up; only the cancel button closes it.
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.btn_dlg_cancel).performClick();
		assertFalse(dialog.isShowing());
	}
}
