/*
 * A screen that shows the about layout; its share button hands the work to Helper.tellAfriend.
 */
package net.soltedex.gasi.kremsalarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import net.soltedex.gasi.kremsalarm.tools.Helper;

/**
 * Shows what the app is and lets the user tell a friend about it.
 */
public class ActivityAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

	/**
	 * Public, with a single View parameter, which is the form an android:onClick attribute needs.
	 */
	public void onClickShare(View v) {
		Helper.tellAfriend(this);
	}
}
