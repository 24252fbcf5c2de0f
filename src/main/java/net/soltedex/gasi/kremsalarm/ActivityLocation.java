/*
 * Shows a station's title, snippet, coordinates and level as four lines of text in a TextView
 * built in code. The values come from the starting Intent's extras under the keys
 * ActivityStationInfo defines. If a key is missing, Bundle gives 0.0 for the coordinates and null
 * for the strings, which prints as "null".
 */
package net.soltedex.gasi.kremsalarm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows where the station is and its level, as ActivityStationInfo.startLocationActivity hands
 * them over. No maps library runs here, so the values are shown as text.
 */
public class ActivityLocation extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		TextView txv_location = new TextView(this);
		txv_location.setText(extras.getString("marker_title") + "\n"
				+ extras.getString("marker_snippet") + "\n"
				+ extras.getDouble(ActivityStationInfo.EXTRADATA_LATITUDE) + ", "
				+ extras.getDouble(ActivityStationInfo.EXTRADATA_LONGITUDE) + "\n"
				+ extras.getString(ActivityStationInfo.EXTRADATA_WASSERSTAND));
		setContentView(txv_location);
	}
}
