/*
 * Drives one full start of the app with no assertions, for inspection by hand. The service is
 * created and started and its binder registered for bindService, then the main looper is drained.
 * The main activity is then built and drained again before its texts, list rows and rendered
 * screen are output.
 */
package net.soltedex.gasi.kremsalarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android would, against the data server named by -Dkremsalarm.pegelserver:
 * the service's start command downloads, the launcher activity binds it and shows the level.
 * Prints the main screen and saves it as target/start.png. Run: mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Every media source reports a 400 ms duration with no preparation delay, so alarm sounds
		// can be played without real audio files.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// AsyncTask background work runs at once on the calling thread, so the download finishes
		// inside startCommand; results posted to the main looper wait for the idle below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PegelDownloadService service = Robolectric.buildService(PegelDownloadService.class).create().startCommand(0, 1).get();
		// Robolectric does not bind to real services; mapping the component to this instance's
		// binder makes the activity bind to the service that already holds the data.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), PegelDownloadService.class), service.onBind(null));
		shadowOf(Looper.getMainLooper()).idle();

		ActivityCurrentPegel activity = Robolectric.buildActivity(ActivityCurrentPegel.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getTitle());
		System.out.println(((TextView) activity.findViewById(R.id.textView_luft_current_pegel)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.textView_luft_ueber_alarmgrenze)).getText());
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			PegelListEntry e = (PegelListEntry) list.getAdapter().getItem(i);
			System.out.println(e.getTimestamp() + "  " + e.getWasserstandStr() + "  " + e.getWasserstandChangeStr());
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing yields real pixels because
		// of the NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: target/start.png");
	}
}
