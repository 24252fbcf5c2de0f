/*
 * Base class for the Robolectric tests. Before each test it resets the app's static singletons,
 * runs AsyncTasks on the calling thread and starts a local HTTP server that answers from the feeds
 * map. startService and openMainScreen then drive the app through its start. A test must fill
 * feeds before it starts the service, because the download runs during startService. The static
 * helpers build feed JSON aligned to quarter hours and search view trees for text.
 */
package net.soltedex.gasi.kremsalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.soltedex.gasi.kremsalarm.db.KremsAlarmSQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app's code as the start does: a data server on 127.0.0.1 serving the feeds a test puts
 * in, the service started and bound, AsyncTasks run at once. The app's statics are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * 900,000 ms; readings in the feeds are spaced by this or by DAY (86,400,000 ms).
	 */
	protected static final long QUARTER_HOUR = 15 * 60 * 1000L;
	protected static final long DAY = 24 * 60 * 60 * 1000L;

	protected Application app;
	/**
	 * Keyed by the request path, such as "/pegel/100_aktuell.json"; a path with no entry gets a
	 * 404.
	 */
	protected final Map<String, String> feeds = new HashMap<String, String>();
	/**
	 * Every path the server was asked for, in order, so a test can check which downloads happened.
	 */
	protected final List<String> requested = new ArrayList<String>();
	private HttpServer server;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resetting these statics keeps one test's database helper, download flag or media player
		// from carrying into the next.
		setStatic(KremsAlarmSQLiteHelper.class, "mInstance", null);
		setStatic(PegelDownloadService.class, "last3daysDownloaded", false);
		setStatic(PegelDownloadService.class, "player", null);
		setStatic(ActivitySettings.class, "player", null);
		// AsyncTask work then finishes inside the call that starts it, before startService
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a length of 400 ms and no preparation delay, so players the
		// app creates can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// Port 0 lets the system pick a free port, which is read back below for the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			String body = feeds.get(exchange.getRequestURI().getPath());
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of any
			// length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The base URL includes the port picked above and is set anew for each test.
		System.setProperty("kremsalarm.pegelserver", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Reaches private static fields by reflection. The name must match the declared field exactly,
	 * or the test fails with NoSuchFieldException.
	 */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Creates PegelDownloadService, runs its start command and hands its binder to bindService. */
	protected PegelDownloadService startService() {
		// startCommand(0, 1) passes no flags and start id 1. Registering the binder afterwards
		// makes any later bindService for this component receive this very instance.
		PegelDownloadService service = Robolectric.buildService(PegelDownloadService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PegelDownloadService.class), service.onBind(null));
		// Delivers work posted to the main looper, such as service connections, before the caller
		// goes on.
		idle();
		return service;
	}

	/** Downloads a current feed of the given levels, then opens the main screen bound to the service. */
	protected ActivityCurrentPegel openMainScreen(double... levels) {
		// Uses the levels oldest first, the last one at the current quarter hour, so
		// openMainScreen(150, 160) makes 160 the current level.
		feeds.put("/pegel/100_aktuell.json", feed(quarterHour(0), QUARTER_HOUR, levels));
		startService();
		ActivityCurrentPegel activity = Robolectric.buildActivity(ActivityCurrentPegel.class).setup().get();
		idle();
		return activity;
	}

	/** The next started service of the given class, skipping others; null when there is none. */
	protected Intent nextStartedService(Class<?> service) {
		Intent i;
		// Consumes the started-service queue: intents of other classes are dropped on the way and
		// are gone for later calls.
		while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().equals(service.getName())) {
		}
		return i;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The current quarter hour, less the given days. */
	protected static Date quarterHour(int daysBack) {
		long now = System.currentTimeMillis();
		// Floors to a quarter-hour boundary of epoch time: at 10:07:30 this gives 10:00:00, and
		// daysBack 1 moves it 24 hours earlier.
		return new Date(now - now % QUARTER_HOUR - daysBack * DAY);
	}

	/** A feed body as the server sends it: readings stepMillis apart, the last at last. */
	protected static String feed(Date last, long stepMillis, double... levels) {
		StringBuilder b = new StringBuilder("{\"pegeldaten\":[");
		for (int i = 0; i < levels.length; i++) {
			// Reading i lies (n - 1 - i) steps before last: three levels 15 minutes apart ending
			// at 10:30 are stamped 10:00, 10:15 and 10:30.
			b.append(i > 0 ? "," : "").append(reading(new Date(last.getTime() - (levels.length - 1 - i) * stepMillis), levels[i]));
		}
		return b.append("]}").toString();
	}

	protected static String reading(Date t, double level) {
		// Every reading carries the same station, number 100 with Vorwarn 250 and Warn 350, so
		// each download also stores that station.
		return "{\"Stationskennung\":100,\"Name\":\"Messstelle 100\",\"Gewaesser\":\"Krems\",\"DBMSNR\":\"100\","
				+ "\"HZBNR\":\"200100\",\"Latitude\":48.41,\"Longitude\":15.6,\"Vorwarn\":250,\"Warn\":350,\"Unit\":\"cm\","
				+ "\"Wasserstand\":" + level + ",\"Timestamp\":\""
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(t) + "\"}";
	}

	/** The view that shows the given text, or null. */
	protected static View viewWithText(View root, String text) {
		// contentEquals compares characters only, so styled text with the same letters still
		// matches.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		// Depth-first and in child order, so the first match in that order is returned; the loop
		// does nothing for views that are not ViewGroups.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
