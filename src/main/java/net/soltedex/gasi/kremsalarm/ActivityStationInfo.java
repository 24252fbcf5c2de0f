/*
 * Shows station information and, on request, opens a map for the station. The launching intent
 * supplies coordinates, water body name, station name and water level as extras under the
 * EXTRADATA_ keys. handleShowMaps reads these extras and branches on the fixed currentVisType,
 * which is START_IN_GOOGLE_MAPS, so the geo URI branch is the one taken. startLocationActivity
 * forwards the values to ActivityLocation, passing the two names under marker keys.
 */
package net.soltedex.gasi.kremsalarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class ActivityStationInfo extends Activity {

	/**
	 * A compile-time constant that chooses how handleShowMaps shows the map; changing it is the
	 * only way to reach the browser branch or the ActivityLocation branch.
	 */
	private static final MapsVisualizationType currentVisType = MapsVisualizationType.START_IN_GOOGLE_MAPS;
	
	/**
	 * Keys the caller uses to put extras into the intent that starts this activity; latitude,
	 * longitude and water level are passed on to ActivityLocation under the same keys.
	 */
	public static final String EXTRADATA_LATITUDE = "latitude";
	public static final String EXTRADATA_LONGITUDE = "longitude";
	public static final String EXTRADATA_GEWAESSER_NAME = "gewaesser_name";
	public static final String EXTRADATA_STATION_NAME = "station_name";
	public static final String EXTRADATA_WASSERSTAND = "wasserstand";
	private enum MapsVisualizationType {
		START_IN_BROWSER,
		START_IN_GOOGLE_MAPS,
		START_IN_ACTIVITYLOCATION
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_station_info);

		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void handleShowMaps(View v) {
		// The launching intent must carry extras; getExtras() returns null otherwise.
		Bundle extras = getIntent().getExtras();
		double latitude = extras.getDouble(EXTRADATA_LATITUDE);
		double longitude = extras.getDouble(EXTRADATA_LONGITUDE);
		String gewaesserName = extras.getString(EXTRADATA_GEWAESSER_NAME);
		String stationName = extras.getString(EXTRADATA_STATION_NAME);
		String wasserstand = extras.getString(EXTRADATA_WASSERSTAND);

		if (currentVisType == MapsVisualizationType.START_IN_BROWSER) {
			String googleMapsURL = "https://maps.google.com/maps?q=48.051667,+14.1325&hl=de&sll=48.220555,16.379929&sspn=0.403504,0.701752&t=m&z=17";
			// With ACTION_VIEW, whichever installed app handles https links opens the URL.
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsURL));
			startActivity(browse);
		} else

			if (currentVisType == MapsVisualizationType.START_IN_GOOGLE_MAPS) {
				String uri = "geo:0,0?q=Musterweg+1+1234+Beispielort";
				// A geo URI with ACTION_VIEW lets any installed map app handle the query;
				// startActivity throws ActivityNotFoundException if no app can.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
			else if (currentVisType == MapsVisualizationType.START_IN_ACTIVITYLOCATION) {
				startLocationActivity(latitude, longitude, gewaesserName, stationName, wasserstand);
			}
	}

	public void startLocationActivity(double latitude, double longitude, String gewaesserName, String stationName, String wasserstand) {
		Intent intent = new Intent(this, ActivityLocation.class);
		intent.putExtra(EXTRADATA_LATITUDE, latitude);
		intent.putExtra(EXTRADATA_LONGITUDE, longitude);
		// The water body and station names go out under marker_title and marker_snippet instead of
		// their EXTRADATA_ keys, so ActivityLocation receives them under those names.
		intent.putExtra("marker_title", gewaesserName);
		intent.putExtra("marker_snippet", stationName);
		intent.putExtra(EXTRADATA_WASSERSTAND, wasserstand);

		startActivity(intent);
	}

	/**
	 * No menu is inflated for this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	// Action Bar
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
