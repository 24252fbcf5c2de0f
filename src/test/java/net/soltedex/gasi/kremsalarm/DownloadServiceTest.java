/*
 * Checks PegelDownloadService: storing the current feed and, when few readings are stored, the
 * three-day feed. It also covers the warning notification, vibration and sound once the threshold
 * is reached, the widget update chain, alarm scheduling on boot, and year files read from the
 * network or through DownloadManager. Downloaded history keeps every fourth reading.
 */
package net.soltedex.gasi.kremsalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.tools.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class DownloadServiceTest extends AppTestBase {
	private static final String CURRENT = "/pegel/100_aktuell.json";

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(NotificationManager.class);
	}

	@Test
	public void downloadStoresStationAndReadingsAndFetchesThreeDaysWhenFewAreStored() {
		feeds.put(CURRENT, feed(quarterHour(0), QUARTER_HOUR, 140, 141, 142));
		// Thirteen readings six hours apart, the last one an hour before the current quarter hour.
		feeds.put("/pegel/100_3tage.json", feed(new Date(quarterHour(0).getTime() - 4 * QUARTER_HOUR), 6 * 4 * QUARTER_HOUR,
				100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112));
		PegelDownloadService service = startService();

		assertEquals("Messstelle 100", service.getStationByStationskennung(100).getName());
		assertEquals(350d, service.getStationByStationskennung(100).getWarn(), 0);
		// -1 returns every stored reading, newest first.
		List<Pegel> stored = service.getPegelHistory(-1);
		// three current readings and every fourth of the three-day feed: 112, 108, 104, 100
		assertEquals(7, stored.size());
		assertEquals(142d, stored.get(0).getWasserstand(), 0);
		assertEquals(112d, stored.get(3).getWasserstand(), 0);
		assertEquals(100d, stored.get(6).getWasserstand(), 0);
	}

	@Test
	public void threeDaysAreNotFetchedWhenTheyAreStored() {
		// Four readings a day apart already span three days, so the service skips the three-day
		// download.
		feeds.put(CURRENT, feed(quarterHour(0), DAY, 120, 121, 122, 123));
		startService();
		assertEquals(1, requested.size());
		assertEquals(CURRENT, requested.get(0));
	}

	@Test
	public void levelAtThresholdWarnsWithNotificationVibrationAndSound() throws Exception {
		Settings.setAlarmpegelCM(app, 200);
		Settings.setAlarmSoundType(app, Settings.ALARM_PEGEL_SOUND_TYPE.HW2H);
		// The newest level of 200 equals the threshold, which is enough to warn.
		feeds.put(CURRENT, feed(quarterHour(0), QUARTER_HOUR, 190, 200));
		startService();

		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Der Pegel steht bei 200.0cm.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ActivityCurrentPegel.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
		// A pattern of alternating pause and pulse lengths: no delay, then five 100 ms pulses with
		// 1000 ms between them.
		assertArrayEquals(new long[] { 0, 100, 1000, 100, 1000, 100, 1000, 100, 1000, 100, 1000 }, shadowOf(vibrator).getPattern());
		assertTrue(((MediaPlayer) getStatic(PegelDownloadService.class, "player")).isPlaying());
	}

	@Test
	public void noSoundForKeinAndNoAlarmBelowThreshold() throws Exception {
		Settings.setAlarmpegelCM(app, 200);
		Settings.setAlarmSoundType(app, Settings.ALARM_PEGEL_SOUND_TYPE.KEIN);
		feeds.put(CURRENT, feed(quarterHour(0), QUARTER_HOUR, 210));
		startService();
		// 210 is above 200, so a notification is posted, but KEIN leaves no player.
		assertEquals(1, shadowOf(notifications()).size());
		assertNull(getStatic(PegelDownloadService.class, "player"));

		notifications().cancelAll();
		// With the threshold one above the level, a new service start posts nothing.
		Settings.setAlarmpegelCM(app, 211);
		startService();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void widgetShowsTheLevelJustDownloadedAndOpensTheMainScreen() {
		feeds.put(CURRENT, feed(quarterHour(0), QUARTER_HOUR, 150, 155));
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Creating the widget runs the provider's update, which queues a start of
		// PegelDownloadService.
		int id = shadowOf(widgets).createWidget(CurrentPegelWidgetProvider.class, R.layout.current_pegel_widget_layout);
		assertNotNull(nextStartedService(PegelDownloadService.class));

		// the download runs after the start command, as on a device
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Tasks are queued instead of run, so the check just below sees no widget update before
		// the download has finished.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		startService();
		assertNull(nextStartedService(UpdateWidgetService.class));
		// Runs the queue until it is empty, including any tasks queued by earlier ones.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		Intent update = nextStartedService(UpdateWidgetService.class);
		assertNotNull(update);
		// The widget service has to be run by hand with the intent it was started with.
		Robolectric.buildService(UpdateWidgetService.class, update).create().startCommand(0, 1);
		View widget = shadowOf(widgets).getViewFor(id);
		assertNotNull(viewWithText(widget, "Pegel 155cm"));
		assertNotNull(viewWithText(widget, "Alarm 196cm"));

		widget.findViewById(R.id.framelayout_luftwasser).performClick();
		assertEquals(ActivityCurrentPegel.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bootSchedulesTheCheckWhoseAlarmStartsTheService() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());

		// Firing the alarm's PendingIntent must start the download service.
		alarm.operation.send();
		idle();
		assertNotNull(nextStartedService(PegelDownloadService.class));

		Settings.setPegelCheckIntervallMINS(app, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// An interval of 0 leaves no alarm after a boot, so the alarm scheduled earlier is gone
		// too.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	/** A year file: flat objects a day apart from 1 March 2025 with a character between them. */
	private static String yearFile(int count) {
		double[] levels = new double[count];
		Arrays.fill(levels, 80);
		// Calendar month 2 is March, and the last reading is set on day count, so with 9 readings
		// they run from 1 to 9 March at noon.
		return feed(new GregorianCalendar(2025, 2, count, 12, 0).getTime(), DAY, levels);
	}

	@Test
	public void yearDownloadStreamsAndStoresEveryFourthReading() {
		feeds.put(CURRENT, feed(quarterHour(0), QUARTER_HOUR, 200));
		feeds.put("/pegel/100_2025.json", yearFile(9));
		PegelDownloadService service = startService();
		Settings.setAlarmpegelCM(app, 250);
		// With true, the year file comes from the local server and is read within this call.
		service.requestHistoricPegelDataOnline(2025, true);

		List<Pegel> stored = service.getHierarchicPegelHistory(new GregorianCalendar(2025, 0, 1).getTime(), new GregorianCalendar(2026, 0, 1).getTime(), 12);
		// Of the nine daily readings, every fourth is kept: 1, 5 and 9 March.
		assertEquals(3, stored.size());
		assertEquals(new GregorianCalendar(2025, 2, 5, 12, 0).getTime(), stored.get(1).getTimestamp());
		assertEquals(80d, stored.get(1).getWasserstand(), 0);
		// the progress is gone and the earlier warning stays
		assertEquals(1, shadowOf(notifications()).size());
		assertEquals("Der Pegel steht bei 200.0cm.", shadowOf(notifications()).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void yearDownloadThroughDownloadManagerParsesTheDownloadedFile() throws Exception {
		PegelDownloadService service = startService();
		// With false, each year goes through DownloadManager, so nothing is stored until its
		// completion broadcast arrives.
		service.requestHistoricPegelDataOnline(2024, false);
		service.requestHistoricPegelDataOnline(2025, false);

		// the first download finishes first, and each is parsed once
		DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
		for (int id = 0; id < 2; id++) {
			// Requests are numbered 0 and 1 in the order asked for, 2024 first.
			DownloadManager.Request request = shadowOf(dm).getRequest(id);
			assertTrue(shadowOf(request).getUri().toString().endsWith("/pegel/100_" + (2024 + id) + ".json"));
			File file = new File(app.getCacheDir(), "100_" + (2024 + id) + ".json");
			try (FileWriter w = new FileWriter(file)) {
				// Replacing the timestamps' year prefix moves the five readings to 1 to 5 March of
				// that year.
				w.write(yearFile(5).replace("2025-", (2024 + id) + "-"));
			}
			request.setDestinationUri(Uri.fromFile(file));
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
			idle();
			// One toast per parsed file, so the count also shows that no file was parsed twice.
			assertEquals(id + 1, ShadowToast.shownToastCount());
		}

		List<Pegel> stored = service.getHierarchicPegelHistory(new GregorianCalendar(2024, 0, 1).getTime(), new GregorianCalendar(2026, 0, 1).getTime(), 12);
		// Five readings per year, every fourth kept: 1 and 5 March of 2024 and of 2025, in
		// ascending order.
		assertEquals(4, stored.size());
		assertEquals(new GregorianCalendar(2024, 2, 5, 12, 0).getTime(), stored.get(1).getTimestamp());
		assertEquals(new GregorianCalendar(2025, 2, 5, 12, 0).getTime(), stored.get(3).getTimestamp());
	}
}
