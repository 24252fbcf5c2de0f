/*
 * Shows the current water level reported by PegelDownloadService as a filled bar, lets the user
 * drag a vertical seek bar to set an alarm level in cm, and lists recent levels with their
 * changes. onResume starts and binds the service, schedules a repeating broadcast through
 * AlarmManager, and starts a timer that posts updateUI to the main thread every 30 seconds.
 * onPause unbinds and cancels that timer. Until onServiceConnected sets levelReqService,
 * getCurrentPegel yields null and updateUI only logs. Station thresholds cached by updateUI colour
 * the alarm-limit bar, and the ratio of the current level to the user's limit picks the smiley.
 */
package net.soltedex.gasi.kremsalarm;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.tools.Helper;
import net.soltedex.gasi.kremsalarm.tools.Settings;

/**
 * Responsible for displaying the current pegel value
 * 
 */
public class ActivityCurrentPegel extends ListActivity {

	/**
	 * View references are looked up once in onCreate and reused by the update methods.
	 */
	private VerticalSeekBar vsb_alarmgrenze;
	private ImageView       iv_smiley;
	private ImageView       iv_alarmgrenze_bar;
	private TextView        txv_warnstufe_info_red;
	private TextView        txv_warnstufe_info_olive;
	private TextView        txv_warnstufe_info_green;

	/**
	 * Copied from the station in updateUI and 0 until a station is loaded, so before that any
	 * positive user limit falls into the red branch of updateUI_Alarmgrenze.
	 */
	private double warnGrenzeStationCM;
	private double  vorwarnGrenzeStationCM;

	/**
	 * Station id passed to the service by getCurrentStation.
	 */
	public static final int DISPLAYED_STATIONSKENNUNG = 100;

	// Maximum value of pegelbar
	public static final double MAX_VISIBLE_CM = 600;

	/**
	 * Period of the UI refresh timer; onResume multiplies it by 1000 to get 30000 ms.
	 */
	public static final int UPDATE_UI_INTERVALL_SECONDS = 30;
	/**
	 * Toggled by onClickWarnstufeInfo and reset to false on every onResume.
	 */
	private boolean           showInfoTexts;
	private PegelListAdapter  adapter;
	/**
	 * Backing list handed to the adapter; resetTextList refills it in place and then calls
	 * notifyDataSetChanged.
	 */
	private List<PegelListEntry> pegelList;
	private Locale            locale;
	private Timer autoUIUpdateTimer;
	/**
	 * Filled lazily by getCurrentStation and never cleared afterwards.
	 */
	private Station           currentStation;

	// Reference to service, null if not bound
	private PegelDownloadService levelReqService;

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Calls updateUI right away, because the update in onResume usually runs before the
			// binding completes and would otherwise leave the screen empty until the next timer
			// tick.
			Log.d("ActivityCurrentPegel", "Connected to PegelRequestService!");
			// We've bound to PegelDownloadService, cast the IBinder and get
			// the PegelDownloadService instance
			PegelDownloadService.MyBinder prsBinder = (PegelDownloadService.MyBinder) binder;
			levelReqService = prsBinder.getService();
			updateUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the reference cleared, getCurrentPegel returns null and updateUI skips drawing.
			levelReqService = null;
			Log.d("ActivityCurrentPegel",
					"I was disconnected from PegelRequestService!");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_pegel);
		pegelList = new ArrayList<PegelListEntry>();
		adapter = new PegelListAdapter(pegelList, this);
		setListAdapter(adapter);
		locale = getResources().getConfiguration().locale;

		vsb_alarmgrenze = (VerticalSeekBar) findViewById(R.id.seekBar_alarmgrenze);
		// The seek bar range 0..600 matches the fill-bar scale, so progress is read directly as
		// centimetres, starting from the saved alarm level.
		vsb_alarmgrenze.setMax((int) MAX_VISIBLE_CM);
		vsb_alarmgrenze.setProgress(Settings.getAlarmpegelCM(this));
		vsb_alarmgrenze.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Level captured when a drag starts, so each progress step redraws against the same
			// water level.
			private double currentPegelCM;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The limit is saved only when the finger is lifted, not on every step, and then
				// the service is started again.
				Settings.setAlarmpegelCM(ActivityCurrentPegel.this, seekBar.getProgress());
				startPegelRequestService();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// No pegel is available before the service is bound
				Pegel p = getCurrentPegel();
				// With no level available this is 0, which gives a ratio of 0 and the good smiley
				// while dragging.
				currentPegelCM = (p != null) ? p.getWasserstand() : 0;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				updateUI_Alarmgrenze(currentPegelCM, progress);
			}
		});

		iv_alarmgrenze_bar = (ImageView) findViewById(R.id.imageView_alarmgrenze);
		iv_smiley = (ImageView) findViewById(R.id.imageView_smiley);

		txv_warnstufe_info_red = (TextView) findViewById(R.id.textView_info_red);
		txv_warnstufe_info_olive = (TextView) findViewById(R.id.textView_info_olive);
		txv_warnstufe_info_green = (TextView) findViewById(R.id.textView_info_green);

		animateWarnstufenBackground();

	}

	public void animateWarnstufenBackground() {
		LinearLayout warnstufen_background = (LinearLayout) findViewById(R.id.include_warnstufen_background);
		// Fades from 50% to 15% opacity over 2 s; setFillAfter keeps the background at 15%
		// afterwards.
		AlphaAnimation aa = new AlphaAnimation(0.50f, 0.15f);
		// set animation duration
		aa.setDuration(2000);
		// set animation fill after
		aa.setFillAfter(true);
		// set the animation
		warnstufen_background.startAnimation(aa);
	}

	/**
	 * Start a periodical service which receives service starting intents by
	 * alarm based on the given frequency from the settings (if frequency given
	 * in settings > 0 min)
	 */
	private void startPeriodServiceStartReceiver() {
		int intervallMINS = Settings.getPegelCheckIntervallMINS(this);
		// An interval of 0 or less schedules nothing.
		if (intervallMINS > 0) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent receiverIntent = new Intent(this, PeriodicalServiceStartReceiver.class);
			// FLAG_CANCEL_CURRENT cancels the previous PendingIntent with request code 0, so each
			// onResume registers the repeating alarm afresh.
			PendingIntent servicePI = PendingIntent.getBroadcast(this, 0, receiverIntent, 
			        PendingIntent.FLAG_CANCEL_CURRENT);
			// A start time of 0 lies in the past, so the first broadcast is due at once; 15
			// minutes gives a period of 15*60*1000 = 900000 ms.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0,
					intervallMINS * 60 * 1000, servicePI);

			Log.d("ActivityCurrentPegel",
					"Starting PeriodicalServiceStartReceiver every "
							+ intervallMINS + "mins");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Always show the coloured bars and make them disappear when the
		// information has to be shown
		showInfoTexts = false;

		// Starting the service before binding keeps it running after onPause unbinds.
		startPegelRequestService();

		Intent bindIntent = new Intent(this, PegelDownloadService.class);
		bindService(bindIntent, mConnection, BIND_AUTO_CREATE);

		startPeriodServiceStartReceiver();

		// Usually only logs here, because the binding is asynchronous; onServiceConnected repeats
		// the update.
		updateUI();
		// A new Timer is needed on each resume because onPause cancels the old one, and a
		// cancelled Timer cannot schedule again; the first run is immediate.
		autoUIUpdateTimer = new Timer();
		autoUIUpdateTimer.schedule(new UpdateTimerTask(new Handler()), 0,
				1000 * UPDATE_UI_INTERVALL_SECONDS);

	}

	/**
	 * Start PegelDownloadService
	 */
	private void startPegelRequestService() {
		Intent intentLRService = new Intent(this, PegelDownloadService.class);
		startService(intentLRService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the bindService in onResume; the timer is cancelled so no updates are posted
		// while paused.
		unbindService(mConnection);
		autoUIUpdateTimer.cancel();
		autoUIUpdateTimer.purge();
	}

	/**
	 * All three texts are toggled together; INVISIBLE keeps their layout space, so the bars do not
	 * shift.
	 */
	public void onClickWarnstufeInfo(View v) {
		showInfoTexts = !showInfoTexts;

		txv_warnstufe_info_red.setVisibility(showInfoTexts ? View.VISIBLE
				: View.INVISIBLE);
		txv_warnstufe_info_olive.setVisibility(showInfoTexts ? View.VISIBLE
				: View.INVISIBLE);
		txv_warnstufe_info_green.setVisibility(showInfoTexts ? View.VISIBLE
				: View.INVISIBLE);
	}

	public void onClickPegelAlarm(View v) {
		// Shows a DialogLegende with a fixed title.
		DialogLegende dialog = new DialogLegende(this);
		dialog.setTitle("Good bye KremsAlarm");
		dialog.show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

	}

	/**
	 * Update all user interface elements like pegel views and history.
	 */
	private void updateUI() {
		Log.d(ActivityCurrentPegel.class.getCanonicalName(), "Updating UI");

		if (levelReqService == null) {
			Log.d("updateUI", "Could not update UI because service is not available yet!");
		} else {
			// Thresholds are refreshed before drawing; if no station is found, the previous values
			// or 0 remain.
			Station s = getCurrentStation();
			if (s != null) {
				vorwarnGrenzeStationCM = s.getVorwarn();
				warnGrenzeStationCM = s.getWarn();
			}

			Pegel p = getCurrentPegel();
			// Without a level, the title and views keep their last state.
			if (p != null) {
				setTitle(getString(R.string.app_name) + " - " + p.getWasserstandFormatted());
				double currentPegelCM = p.getWasserstand();
				updateUI_TextHistory();
				updateUI_Pegel(currentPegelCM);
				// The limit is taken from the seek bar's current progress, not from saved
				// settings.
				updateUI_Alarmgrenze(currentPegelCM, vsb_alarmgrenze.getProgress());
			}
		}

	}

	private Pegel getCurrentPegel() {
		return (levelReqService != null) ? levelReqService.getCurrentPegel() : null;
	}

	private void updateUI_TextHistory() {
		// Update text history
		List<Pegel> pegelHistory = levelReqService.getPegelHistory(15);
		resetTextList(pegelHistory);
	}

	private void updateUI_Pegel(double currentPegelCM) {
		FrameLayout frl_luft_current_pegel = (FrameLayout) findViewById(R.id.frameLayout_luft_current_pegel);
		TextView txv_luft_current_pegel = (TextView) findViewById(R.id.textView_luft_current_pegel);
		ImageView iv_wasser = (ImageView) findViewById(R.id.imageView_wasser);

		// Set Wasserstand and Luft fill values
		double wasserProzent = (currentPegelCM / MAX_VISIBLE_CM) * 100;
		double luftProzent = 100d - wasserProzent;
		frl_luft_current_pegel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) (luftProzent)));
		iv_wasser.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, (float) (wasserProzent)));
		String currentPegelStr = getString(R.string.lbl_current_pegel);
		// Inserts the double's string form, so 150 cm appears as 150.0.
		currentPegelStr = currentPegelStr.replace("[[pegel]]", currentPegelCM + "");
		txv_luft_current_pegel.setText(currentPegelStr);
	}

	private void updateUI_Alarmgrenze(double currentPegelCM,
			double userWarngrenzeCM) {
		// A limit of 450 cm gives weight 75 below the limit marker and 25 above it.
		double alarmgrenzeProzent = (userWarngrenzeCM / MAX_VISIBLE_CM) * 100;
		double luftUeberAlarmgrenzeProzent = 100 - alarmgrenzeProzent;
		double luftUnterAlarmgrenzeProzent = alarmgrenzeProzent;

		TextView txv_luft_ueber_alarmgrenze = (TextView) findViewById(R.id.textView_luft_ueber_alarmgrenze);

		ImageView iv_luft_unter_alarmgrenze = (ImageView) findViewById(R.id.imageView_luft_unter_alarmgrenze);

		FrameLayout fl_luft_ueber_alarmgrenze = (FrameLayout) findViewById(R.id.frameLayout_luft_ueber_alarmgrenze);

		fl_luft_ueber_alarmgrenze.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0,
				(float) (luftUeberAlarmgrenzeProzent)));
		iv_luft_unter_alarmgrenze.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0,
				(float) (luftUnterAlarmgrenzeProzent)));

		// The label shows the limit as a double, for example 450.0.
		String warnPegelStr = getString(R.string.lbl_warn_pegel);
		warnPegelStr = warnPegelStr.replace("[[warnpegel]]", userWarngrenzeCM
				+ "");
		// After the label, the bar colour follows the station thresholds; with a pre-warning limit
		// of 300 and a warning limit of 400, 250 gives green, 350 olive and 450 red, while a limit
		// of 0 matches no branch and keeps the old image.
		txv_luft_ueber_alarmgrenze.setText(warnPegelStr);

		// Set alarmgrenze bar color
		if ((userWarngrenzeCM > 0.0d)
				&& (userWarngrenzeCM <= vorwarnGrenzeStationCM))
			iv_alarmgrenze_bar.setImageResource(R.drawable.logo_green_pixel);
		else if ((userWarngrenzeCM > vorwarnGrenzeStationCM)
				&& (userWarngrenzeCM <= warnGrenzeStationCM))
			iv_alarmgrenze_bar.setImageResource(R.drawable.logo_olive_pixel);
		else if (userWarngrenzeCM > warnGrenzeStationCM)
			iv_alarmgrenze_bar.setImageResource(R.drawable.red_pixel);

		// Set smiley: good/medium/bad
		double percentOfWarngrenze = currentPegelCM / userWarngrenzeCM;
		// With a limit of 400, a level of 280 gives 0.7 (good), 300 gives 0.75 (medium) and 360
		// gives 0.9 (bad); a limit of 0 makes the ratio Infinity or NaN, and both reach the bad
		// branch.
		if (percentOfWarngrenze < 0.75)
			iv_smiley.setImageResource(R.drawable.smiley_good);
		else if (percentOfWarngrenze < 0.9)
			iv_smiley.setImageResource(R.drawable.smiley_medium);
		else
			iv_smiley.setImageResource(R.drawable.smiley_bad);
	}

	private void resetTextList(List<Pegel> pegelHistory) {
		pegelList.clear();

		// diff and pegelDiffStr stay 0 and empty for the first entry; each later entry subtracts
		// the entry before it, so 210 then 200 gives -10 followed by cm.
		double diff = 0;
		String pegelDiffStr = "";
		String timestampStr;
		Pegel prevPegel = null;
		PegelListEntry ple;

		int idx = 0;
		for (Pegel p : pegelHistory) {
			if (prevPegel != null) {
				diff = p.getWasserstand() - prevPegel.getWasserstand();
				pegelDiffStr = Helper.WASSERSTAND_DIFF_FORMAT_SIGNED.format(diff) + "cm";
				timestampStr = Helper.formatListTimeDate(p.getTimestamp(), prevPegel.getTimestamp(), locale);
			} else
				// This is the first (newest) timestamp
				timestampStr = Helper.formatListTimeDate(p.getTimestamp(), null, locale);

			// Every entry also carries the seek bar's current limit.
			ple = new PegelListEntry(p.getWasserstandFormatted(),
					p.getWasserstand(), diff, pegelDiffStr, timestampStr,
					vsb_alarmgrenze.getProgress());

			// Inserting at idx is the same as appending, so the service's order is kept.
			pegelList.add(idx, ple);
			prevPegel = p;
			idx++;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the activity and returns false; every other id, including unknown ones,
		// returns true.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return false;
		case R.id.action_messstation_information:
			startActivityMessstationInfo();
			break;
		case R.id.action_history:
			Intent intent = new Intent(this, ActivityHistory.class);
			startActivity(intent);
			break;
		case R.id.action_settings:
			startActivitySettings();
			break;
		case R.id.action_about:
			Intent intentAbout = new Intent(this, ActivityAbout.class);
			startActivity(intentAbout);
			break;
		}

		return true;
	}

	private void startActivitySettings() {
		// Settings open only once both station and level are known; otherwise a toast asks the
		// user to retry.
		Station s = getCurrentStation();
		Pegel p = getCurrentPegel();
		// Only start activity if station information is availble
		if ((s != null) && (p != null)) {
			Intent intent = new Intent(this, ActivitySettings.class);
			startActivity(intent);
		} else {
			toast("There is no station to set any settings for! Try again in a few seconds!");
			Log.d("Location Displaying",
					"No station available (perhabs because service is not YET available)");
		}
	}

	private void startActivityMessstationInfo() {
		Pegel p = getCurrentPegel();
		Station s = getCurrentStation();

		// Only start activity if station information is availble
		if ((s != null) && (p != null)) {
			// The station's coordinates, water body, name and formatted level are passed as
			// extras.
			Intent intent = new Intent(this, ActivityStationInfo.class);
			intent.putExtra(ActivityStationInfo.EXTRADATA_LATITUDE, s.getLatitude());
			intent.putExtra(ActivityStationInfo.EXTRADATA_LONGITUDE, s.getLongitude());
			intent.putExtra(ActivityStationInfo.EXTRADATA_GEWAESSER_NAME, s.getGewaesser());
			intent.putExtra(ActivityStationInfo.EXTRADATA_STATION_NAME, s.getName());
			intent.putExtra(ActivityStationInfo.EXTRADATA_WASSERSTAND, p.getWasserstandFormatted());

			startActivity(intent);
		} else {
			toast("There is no station available YET to be displayed in Google Maps! Try again in a few seconds!");
			Log.d("Location Displaying",
					"No station available (perhabs because service is not YET available)");
		}
	}

	private Station getCurrentStation() {
		// Once found, the station stays cached even after the service disconnects; a null result
		// from the service is retried on the next call.
		if (currentStation == null) {
			Log.d("Station Handling",
					"There is no currentStation set yet. Requesting it from service");

			if (levelReqService != null) {
				currentStation = levelReqService.getStationByStationskennung(DISPLAYED_STATIONSKENNUNG);
			} else {
				Log.d("Station Handling",
						"Cannot get current station because service is not yet available");
			}

		}

		return currentStation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_current_pegel, menu);
		return true;
	}

	private void toast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * run executes on the Timer's background thread; the Handler was created in onResume on the
	 * main thread, so posting moves updateUI onto the UI thread, where the views may be changed.
	 */
	private class UpdateTimerTask extends TimerTask {
		Handler handler;

		public UpdateTimerTask(Handler h) {
			handler = h;
		}

		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateUI();
				}
			});
		}

	}
}
