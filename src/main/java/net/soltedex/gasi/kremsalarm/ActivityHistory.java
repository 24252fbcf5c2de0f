package net.soltedex.gasi.kremsalarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RangeSeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.soltedex.gasi.kremsalarm.charts.IDemoChart;
import net.soltedex.gasi.kremsalarm.charts.PegelHistoryChart;
import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.tools.Helper;

import org.achartengine.GraphicalView;

/**
 * Shows the water level history as a chart for a selectable date range.
 */
public class ActivityHistory extends Activity {

	/**
	 * Both stay null until onResume sets them. updateUI and recreateRangeSeekbar read them without
	 * a null check.
	 */
	private Date historyStartDTS = null;
	private Date historyEndDTS = null;
	/**
	 * Replaced on every updateUI. getAccurateGranularity yields only 12, 11 or 5, but the fallback
	 * loop can widen it further.
	 */
	private int historyGranularity = Calendar.DAY_OF_MONTH;
	private Date minDBpegelDate;
	private Date maxDBpegelDate;
	private RangeSeekBar<Long> rangeSeekBar;
	private TextView txv_dateRange;
	private Locale locale;
	private GraphicalView chartView;
	private Timer autoUIUpdateTimer;
	/**
	 * 15 * 60 = 900 s. The timer needs milliseconds, so it is scheduled with 900 * 1000 = 900000
	 * ms.
	 */
	private static final int UPDATE_UI_INTERVALL_SECONDS = 15*60; // update the UI every 15 minutes
	private Station currentStation;


	private PegelDownloadService levelReqService;
	private ImageView iv_goToLeft;
	private ImageView iv_goToRight;

	/**
	 * The DB bounds must be read here, before the seek bar and chart are built, because updateUI
	 * and updateLeftRightButtons compare against them. The callback is delivered on the main
	 * thread, so onResume has already set the history dates by then.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("ActivityCurrentPegel", "Connected to PegelRequestService!");
			levelReqService = ((PegelDownloadService.MyBinder) service).getService();

			// get the min/max date from our pegel-DB!
			minDBpegelDate = getMinMaxDateFromPegelTable("min");
			maxDBpegelDate = getMinMaxDateFromPegelTable("max");
			Log.d("Min/Max-Pegel-Date", "minDBpegelDate=" + minDBpegelDate + "; maxDBpegelDate=" + maxDBpegelDate);
			recreateRangeSeekbar();
			updateUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			levelReqService = null;
			Log.d("ActivityCurrentPegel", "I was disconnected from PegelRequestService!");
		}
	};


	/**
	 * Shifts the window one calendar month back, ending where the old one started, and clamps it
	 * at the oldest DB entry. Example: 15 Mar to 10 Apr becomes 15 Feb to 15 Mar.
	 */
	public void onClickGoToLeft(View v) {
		// show the previous month in the graph
		historyEndDTS = historyStartDTS;
		historyStartDTS = calcDeltaDTS(historyEndDTS, Calendar.MONTH, -1);
		if (historyStartDTS.before(minDBpegelDate))
			historyStartDTS = minDBpegelDate;
		recreateRangeSeekbar();
		updateUI();
	}

	/**
	 * Mirror of onClickGoToLeft. The new window starts at the old end and is clamped at the newest
	 * DB entry.
	 */
	public void onClickGoToRight(View v) {
		// show the next month in the graph
		historyStartDTS = historyEndDTS;
		historyEndDTS = calcDeltaDTS(historyStartDTS, Calendar.MONTH, 1);
		if (historyEndDTS.after(maxDBpegelDate))
			historyEndDTS = maxDBpegelDate;
		recreateRangeSeekbar();
		updateUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding is asynchronous. The updateUI call below does nothing until onServiceConnected
		// has set levelReqService.
		bindService(new Intent(ActivityHistory.this, PegelDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);

		// set the history border-dates
		historyEndDTS = new Date();
		historyStartDTS = calcDeltaDTS(historyEndDTS, Calendar.MONTH, -1);

		// schedule the UI update-routine
		autoUIUpdateTimer = new Timer();
		// An initial delay of 0 runs the task at once. The Handler is created on the UI thread, so
		// the posted updateUI runs there.
		autoUIUpdateTimer.schedule(new UpdateTimerTask(new Handler()), 0, UPDATE_UI_INTERVALL_SECONDS * 1000);

		updateUI();
	}


	/**
	 * Calendar.add carries into larger fields and clamps the day of month. For example, 31 Mar
	 * minus one MONTH gives the last day of February.
	 */
	private Date calcDeltaDTS(Date d, int calField, int delta) {
		Calendar retCal = Calendar.getInstance();
		retCal.setTime(d);
		retCal.add(calField, delta);
		return retCal.getTime();
	}


	/**
	 * Returns null while the service is unbound. The function string ("min" or "max") is passed
	 * through unchanged.
	 */
	private Date getMinMaxDateFromPegelTable(String function) {
		Date minMaxDateFromPegelTable = null;
		if (levelReqService != null) {

			minMaxDateFromPegelTable = levelReqService.getMinMaxDateFromPegelTable(function);
		}
		else {
			Log.d("ActivityHistory", "LevelReqService not yet available. Returning standard-date");
		}

		return minMaxDateFromPegelTable;
	}

	/**
	 * Runs on the Timer's own thread and only posts to the handler, so updateUI never touches
	 * views off the UI thread.
	 */
	private class UpdateTimerTask extends TimerTask {
		Handler handler;

		public UpdateTimerTask(Handler handler) {
			this.handler = handler;
		}

		public void run() {
			handler.post(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with bindService in onResume. A cancelled Timer cannot be reused, which is why
		// onResume creates a new one.
		unbindService(mConnection);
		levelReqService = null;
		autoUIUpdateTimer.cancel();
		autoUIUpdateTimer.purge();
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		locale = this.getResources().getConfiguration().locale;
		txv_dateRange = (TextView) findViewById(R.id.textView_selected_history_range);
		iv_goToLeft = (ImageView) findViewById(R.id.imageView_go_to_left);
		iv_goToRight = (ImageView) findViewById(R.id.imageView_go_to_right);
	}


	/**
	 * Method used to restore the rangeSeekBar when loading this view
	 */
	public void recreateRangeSeekbar() {

		// create RangeSeekBar as date range (milliseconds) between the history start and end
		rangeSeekBar = new RangeSeekBar<Long>(historyStartDTS.getTime(), historyEndDTS.getTime(), this);

		// The bar's limits are fixed to the current start and end in milliseconds. The thumbs can
		// only narrow the range; widening or shifting it needs the arrows, which rebuild the bar.
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue, boolean isMoving) {
				Log.d("RangeSeekBar", "User selected new date range: MIN=" + new Date(minValue) + ", MAX=" + new Date(maxValue));
				// While a thumb is dragged, only the range text follows. The chart is reloaded
				// once isMoving is false.
				historyStartDTS = new Date(minValue);
				historyEndDTS = new Date(maxValue);
				updateTopTextViews(); // show the currently selected history range

				if (!isMoving) {
					updateUI(); //update history when user is not moving over the seekbar anymore
				}
			}
		});
		// display RangeSeekBar on the GUI
		ViewGroup layout = (ViewGroup) findViewById(R.id.linearLayout_history_rangeseekbar);
		// Clears the previous bar so that only one is shown after each rebuild.
		layout.removeAllViews();
		layout.addView(rangeSeekBar);
	}

	/**
	 * Fades from 50% to 15% alpha over 1.5 s. setFillAfter keeps the faded state afterwards.
	 */
	public void animateWarnstufenBackground() {
		LinearLayout warnstufen_background = (LinearLayout) findViewById(R.id.include_warnstufen_background);
		AlphaAnimation aa = new AlphaAnimation(0.5f, 0.15f);
		aa.setDuration(1500);
		aa.setFillAfter(true);
		warnstufen_background.startAnimation(aa);
	}

	/**
	 * No menu is inflated for this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Does nothing until the service is bound, because the DB bounds and the data both come from
	 * it.
	 */
	private void updateUI() {
		if (levelReqService != null) {

			// Fix that history doesnt go early than database has data
			if (historyStartDTS.before(minDBpegelDate))
				historyStartDTS = minDBpegelDate;

			// select the appropriate accuracy: fewer samples for long ranges, more for short ones
			historyGranularity = getAccurateGranularity(historyStartDTS, historyEndDTS);
			Log.d("Granularity", "Calculated accurate granularity = " + historyGranularity);

			List<Pegel> pegelHistory = levelReqService.getHierarchicPegelHistory(
					historyStartDTS, historyEndDTS, historyGranularity);

			// While no rows are found, retries with a wider granularity. The loop stops as soon as
			// data appears or the granularity is no longer positive.
			while ((pegelHistory.size() == 0) && (historyGranularity > 0)) {
				Log.d("updateUI", "No pegelHistory found in the DB between " + historyStartDTS + " and " + historyEndDTS + " at granularity="
						+ historyGranularity);
				historyGranularity = Helper.getWiderGranularity(historyGranularity);
				Log.d("changeGranularity", "Switching to (wider) granularity=" + historyGranularity);
				pegelHistory = levelReqService.getHierarchicPegelHistory(
						historyStartDTS, historyEndDTS, historyGranularity);
			}

			if (pegelHistory.size() > 0) {

				Station station = getCurrentStation();
				IDemoChart chart = new PegelHistoryChart();
				// Uses the granularity that actually produced data, which may be wider than the
				// calculated one.
				chartView = chart.execute(this, pegelHistory, historyGranularity, station);
				LinearLayout lil_verlauf = (LinearLayout) findViewById(R.id.linearlayout_pegelverlaufChart);
				lil_verlauf.removeAllViews(); // remove the old chart first before appending a new one
				lil_verlauf.addView(chartView);
			}
			else {
				toast("Für " + getDateRangeText() + " sind keine Daten verfügbar!");
				Log.d("updateUI", "No pegelHistory found in the DB between " + historyStartDTS + " and " + historyEndDTS + " at granularity="
						+ historyGranularity);
			}

			updateTopTextViews();
			updateLeftRightButtons();
		}
	}


	/**
	 * Needs both DB bounds to be non-null. It is only reached from updateUI after the service is
	 * connected.
	 */
	private void updateLeftRightButtons() {
		// disable the arrows if the end or beginning for possible history navigation is reached
		iv_goToRight.setEnabled(maxDBpegelDate.after(historyEndDTS));
		iv_goToLeft.setEnabled(minDBpegelDate.before(historyStartDTS));
	}


	/**
	 * This method calculates the best suitable granularity for the chart based on the selected date range
	 * 
	 * @param historyStartDTS
	 * @param historyEndDTS
	 * @return most-accurate granularity for the given date range
	 */
	private int getAccurateGranularity(Date historyStartDTS, Date historyEndDTS) {
		// Integer division truncates. 47 h gives 1 day, so granularity 12. 3 days gives 11. A
		// one-month window (about 30 days) gives 5.
		long diffMS = historyEndDTS.getTime() - historyStartDTS.getTime();
		long diffHours = diffMS / 1000 / 3600;
		long diffDays = diffHours / 24;
		Log.d("Accurate Granularity", "Displayed timerage = " + (diffMS / 1000) + "s = " + diffHours + "h = " + diffDays + "days");

		return (diffDays <= 1 ? Calendar.MINUTE : (diffDays <= 5 ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH));
	}


	private void updateTopTextViews() {
		txv_dateRange.setText(getDateRangeText());
	}

	public String getDateRangeText() {
		// Times of day are shown only for granularity 11 or 12, that is, for ranges whose
		// whole-day difference is at most 5.
		String s = getAccurateGranularity(historyStartDTS, historyEndDTS) >= Calendar.HOUR_OF_DAY ? Helper.DTS_FORMAT_DATETIME : Helper.DTS_FORMAT_DATE;
		String fromStr = Helper.formatDate(locale, historyStartDTS, s);
		String toStr = Helper.formatDate(locale, historyEndDTS, s);
		return fromStr + " - " + toStr;
	}

	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Caches the station after the first successful lookup. Returns null while the service is
	 * unbound and nothing is cached yet.
	 */
	private Station getCurrentStation() {
		// return the currently active station, requesting it from the service on first use
		Station currentStation = null;
		if (this.currentStation != null) {
			currentStation = this.currentStation;
		}
		else {
			Log.d("Station Handling", "There is no currentStation set yet. Requesting it from service");
			if (levelReqService != null) {
				this.currentStation = levelReqService.getStationByStationskennung(ActivityCurrentPegel.DISPLAYED_STATIONSKENNUNG);
			}
			else {
				Log.d("Station Handling", "Cannot get current station because service is not yet available");
			}
			currentStation = this.currentStation;
		}
		return currentStation;
	}

	// Action Bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity. Every item reports true, the others without being handled.
		boolean actionHandled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				actionHandled = true;
				break;
			default:
				break;
		}
		return actionHandled;
	}

}
