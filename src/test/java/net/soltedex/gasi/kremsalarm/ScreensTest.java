/*
 * Robolectric tests of the screens reached from the main menu: station info with its map and
 * location views, settings, and the about screen's share action. openFromMenu clicks a menu item
 * and checks which activity the recorded intent names. It then builds that activity from the same
 * intent, so the extras the main screen packed reach it as they would on a device.
 */
package net.soltedex.gasi.kremsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.soltedex.gasi.kremsalarm.tools.Settings;
import net.soltedex.gasi.kremsalarm.tools.Settings.ALARM_PEGEL_SOUND_TYPE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

	/** Picks the menu item on the main screen and opens the screen it starts. */
	private <T extends Activity> ActivityController<T> openFromMenu(ActivityCurrentPegel main, int item, Class<T> screen) {
		shadowOf(main).clickMenuItem(item);
		// Robolectric records started activities instead of launching them; this takes the next
		// one from that record.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	private static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void stationInfoOpensMapsAndLocationShowsTheStation() {
		ActivityStationInfo info = openFromMenu(openMainScreen(150), R.id.action_messstation_information, ActivityStationInfo.class).get();
		// Delta 0 demands the exact value; the level extra is the 150 given to openMainScreen,
		// written with one decimal and cm.
		assertEquals(48.41, info.getIntent().getDoubleExtra("latitude", 0), 0);
		assertEquals("150.0cm", info.getIntent().getStringExtra("wasserstand"));

		viewWithText(info.getWindow().getDecorView(), "Auf der Karte zeigen").performClick();
		Intent maps = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("geo", maps.getData().getScheme());

		// Called directly rather than through a view; the location screen is then built from the
		// intent this call started.
		info.startLocationActivity(48.41, 15.6, "Krems", "Messstelle 100", "150.0cm");
		Activity location = Robolectric.buildActivity(ActivityLocation.class, shadowOf(info).getNextStartedActivity()).setup().get();
		TextView shown = (TextView) ((ViewGroup) location.findViewById(android.R.id.content)).getChildAt(0);
		// Name, description, latitude and longitude joined by a comma, and the level, one per
		// line.
		assertEquals("Krems\nMessstelle 100\n48.41, 15.6\n150.0cm", shown.getText().toString());
	}

	@Test
	public void menuWithoutAStoredStationToastsAndOpensNothing() {
		// This main screen has no stored station, so each menu item only toasts, and the null
		// check shows that no activity was started.
		ActivityCurrentPegel main = openMainScreen();
		shadowOf(main).clickMenuItem(R.id.action_messstation_information);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no station available YET"));
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no station to set any settings for"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void settingsShowSaveTestTheSoundAndReset() throws Exception {
		// Stored beforehand so the screen must reflect them: 60 minutes checks the once-an-hour
		// radio and HW2H the guitar sound.
		Settings.setPegelCheckIntervallMINS(app, 60);
		Settings.setAlarmSoundType(app, ALARM_PEGEL_SOUND_TYPE.HW2H);
		ActivityController<ActivitySettings> controller = openFromMenu(openMainScreen(150), R.id.action_settings, ActivitySettings.class);
		ActivitySettings settings = controller.get();
		assertTrue(checked(settings, R.id.radio_einmal_pro_stunde));
		assertTrue(checked(settings, R.id.radio_sound_gitarre));

		settings.findViewById(R.id.radio_einmal_pro_tag).performClick();
		settings.findViewById(R.id.radio_sound_beep).performClick();
		viewWithText(settings.getWindow().getDecorView(), "Ton testen").performClick();
		// The test sound's player sits in a static field, read through getStatic; a second click
		// on the same button stops it.
		MediaPlayer player = (MediaPlayer) getStatic(ActivitySettings.class, "player");
		assertTrue(player.isPlaying());
		viewWithText(settings.getWindow().getDecorView(), "Ton testen").performClick();
		assertFalse(player.isPlaying());

		// Pausing saves the choices, and once a day is stored as 480 minutes.
		controller.pause();
		assertEquals(480, Settings.getPegelCheckIntervallMINS(app));
		assertEquals(ALARM_PEGEL_SOUND_TYPE.BEEP, Settings.getAlarmSoundType(app));

		controller.resume();
		// Reset checks four times an hour and beep, and stores an alarm level of 196.
		viewWithText(settings.getWindow().getDecorView(), "Zurücksetzen").performClick();
		assertTrue(checked(settings, R.id.radio_viermal_pro_stunde));
		assertTrue(checked(settings, R.id.radio_sound_beep));
		assertEquals(196, Settings.getAlarmpegelCM(app));
	}

	@Test
	public void settingsWithNothingCheckedSaveNeverAndNoSound() {
		// Opened without a menu intent. Clearing both radio groups, each found as a button's
		// parent, leaves nothing checked, which pause saves as interval 0 and sound KEIN.
		ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
		((RadioGroup) controller.get().findViewById(R.id.radio_nie).getParent()).clearCheck();
		((RadioGroup) controller.get().findViewById(R.id.radio_sound_kein).getParent()).clearCheck();
		controller.pause();
		assertEquals(0, Settings.getPegelCheckIntervallMINS(app));
		assertEquals(ALARM_PEGEL_SOUND_TYPE.KEIN, Settings.getAlarmSoundType(app));
	}

	@Test
	public void aboutSharesTheAppThroughAChooser() {
		ActivityAbout about = openFromMenu(openMainScreen(150), R.id.action_about, ActivityAbout.class).get();
		viewWithText(about.getWindow().getDecorView(), "Weitersagen").performClick();

		// The share button starts a chooser titled Weitersagen that wraps an ACTION_SEND carrying
		// a subject and a text that holds the store link string.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Weitersagen", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Tipp: KremsAlarm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(about.getString(R.string.link_pegelalarm_on_google_play)));
	}
}
