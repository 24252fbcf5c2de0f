/*
 * Lets the user choose how often water levels are checked and which alarm sound plays, with the
 * stored values held by the Settings helper. On each resume the stored interval and sound type are
 * read into fields, and the radio buttons are set from them. On each pause the buttons are read
 * back and written, so while the screen is visible the buttons hold the current choice. A reset
 * button restores the stored settings and refreshes the buttons. A test button plays or stops a
 * sample of the chosen sound through one MediaPlayer kept in a static field.
 */
package net.soltedex.gasi.kremsalarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import java.io.IOException;

import net.soltedex.gasi.kremsalarm.tools.Settings;
import net.soltedex.gasi.kremsalarm.tools.Settings.ALARM_PEGEL_SOUND_TYPE;

public class ActivitySettings extends Activity {


	/**
	 * Static and created on first use, so every test click in every instance of this activity
	 * reuses one player, and a second click can stop a sound that an earlier click started.
	 */
	private static MediaPlayer player;
	private RadioButton rbt_freq_1; // every 15mins
	private RadioButton rbt_freq_2;
	private RadioButton rbt_freq_3;
	private RadioButton rbt_freq_nie;
	private RadioButton rbt_sound_1;
	private RadioButton rbt_sound_2;
	private RadioButton rbt_sound_kein;
	/**
	 * Values last loaded from Settings; updateUI compares them with the Settings constants and
	 * enum values to decide which radio buttons are checked.
	 */
	private ALARM_PEGEL_SOUND_TYPE alarmPegelSoundType;
	private int pegelCheckIntervallMINS;

	private static MediaPlayer getMediaPlayerInstance() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		rbt_freq_1 = (RadioButton) findViewById(R.id.radio_viermal_pro_stunde);
		rbt_freq_2 = (RadioButton) findViewById(R.id.radio_einmal_pro_stunde);
		rbt_freq_3 = (RadioButton) findViewById(R.id.radio_einmal_pro_tag);
		rbt_freq_nie = (RadioButton) findViewById(R.id.radio_nie);
		rbt_sound_1 = (RadioButton) findViewById(R.id.radio_sound_beep);
		rbt_sound_2 = (RadioButton) findViewById(R.id.radio_sound_gitarre);
		rbt_sound_kein = (RadioButton) findViewById(R.id.radio_sound_kein);
	}

	@Override
	protected void onResume() {
		// The fields must be loaded before updateUI, which only reads them.
		loadSettings();
		updateUI();
		super.onResume();
	}


	public void loadSettings() {
		pegelCheckIntervallMINS = Settings.getPegelCheckIntervallMINS(this);
		alarmPegelSoundType = Settings.getAlarmSoundType(this);
	}


	/**
	 * Each button is set by an equality test, so a stored interval that matches none of the four
	 * constants leaves every interval button unchecked.
	 */
	public void updateUI() {
		// set the radiobuttons according to the stored settings
		rbt_freq_1.setChecked(pegelCheckIntervallMINS == Settings.PEGEL_CHECK_INTERVALL_MINS_F1);
		rbt_freq_2.setChecked(pegelCheckIntervallMINS == Settings.PEGEL_CHECK_INTERVALL_MINS_F2);
		rbt_freq_3.setChecked(pegelCheckIntervallMINS == Settings.PEGEL_CHECK_INTERVALL_MINS_F3);
		rbt_freq_nie.setChecked(pegelCheckIntervallMINS == Settings.PEGEL_CHECK_INTERVALL_MINS_FNIE);

		rbt_sound_1.setChecked(alarmPegelSoundType == ALARM_PEGEL_SOUND_TYPE.BEEP);
		rbt_sound_2.setChecked(alarmPegelSoundType == ALARM_PEGEL_SOUND_TYPE.HW2H);
		rbt_sound_kein.setChecked(alarmPegelSoundType == ALARM_PEGEL_SOUND_TYPE.KEIN);
	}

	@Override
	protected void onPause() {
		// Saving on pause means that leaving the screen by any route, including the Up button,
		// stores the current selection.
		saveSettings();
		super.onPause();
	}


	public void saveSettings() {
		// Buttons are tested in order, and the "never" constant is used when none of the first
		// three is checked, including when no interval button is checked at all.
		int selectedIntervallMINS;
		// read the selected check interval from the radiobuttons
		if (rbt_freq_1.isChecked())
			selectedIntervallMINS = Settings.PEGEL_CHECK_INTERVALL_MINS_F1;
		else
			if (rbt_freq_2.isChecked())
				selectedIntervallMINS = Settings.PEGEL_CHECK_INTERVALL_MINS_F2;
			else
				if (rbt_freq_3.isChecked())
					selectedIntervallMINS = Settings.PEGEL_CHECK_INTERVALL_MINS_F3;
				else
					selectedIntervallMINS = Settings.PEGEL_CHECK_INTERVALL_MINS_FNIE;


		Settings.setPegelCheckIntervallMINS(this, selectedIntervallMINS);

		// The sound follows the same fallback order: BEEP, then HW2H, otherwise KEIN.
		Settings.setAlarmSoundType(this, rbt_sound_1.isChecked() ? ALARM_PEGEL_SOUND_TYPE.BEEP : (rbt_sound_2.isChecked() ? ALARM_PEGEL_SOUND_TYPE.HW2H
				: ALARM_PEGEL_SOUND_TYPE.KEIN));
	}

	public void onClickSoundTest(View v) {
		playSound();
	}

	private void playSound() {
		try {
			// The type is read from the buttons rather than the loaded field, so a selection can
			// be tested before it is saved.
			ALARM_PEGEL_SOUND_TYPE selectedSoundType = (rbt_sound_1.isChecked() ? ALARM_PEGEL_SOUND_TYPE.BEEP : (rbt_sound_2.isChecked() ? ALARM_PEGEL_SOUND_TYPE.HW2H
					: ALARM_PEGEL_SOUND_TYPE.KEIN));
			// play the sample of the currently selected sound-type, or stop a running playback
			if ((selectedSoundType != ALARM_PEGEL_SOUND_TYPE.KEIN) && (!getMediaPlayerInstance().isPlaying())) {
				// reset returns the shared player to idle so a new data source can be set after an
				// earlier playback.
				getMediaPlayerInstance().reset();
				// The asset name is the enum constant's name plus ".mp3", so BEEP loads BEEP.mp3;
				// renaming a constant also means renaming its asset.
				AssetFileDescriptor afd = getAssets().openFd(selectedSoundType.name() + ".mp3");
				getMediaPlayerInstance().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				// prepare runs synchronously, so start is only reached once the file is loaded.
				getMediaPlayerInstance().prepare();
				getMediaPlayerInstance().start();
			}
			else {
				// Reached when KEIN is selected or a sound is already playing, so a second click
				// on the test button stops playback.
				Log.d("AlarmSoundPlayer", "Mediaplayer is already running");
				getMediaPlayerInstance().stop();
			}
		}
		catch (IOException e) {
			// A missing asset or a failed open ends here with a stack trace and no sound.
			e.printStackTrace();
		}
	}

	public void onClickResetSettings(View v) {
		// Reloading and refreshing make the buttons show the reset values; without this the next
		// onPause would save the old selection back.
		Settings.reset(this);
		loadSettings();
		updateUI();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionHandled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				actionHandled = true;
				break;
			default:
				// Items other than Up are passed on to the framework's handler.
				actionHandled = super.onOptionsItemSelected(item);
				break;
		}
		return actionHandled;
	}

}
