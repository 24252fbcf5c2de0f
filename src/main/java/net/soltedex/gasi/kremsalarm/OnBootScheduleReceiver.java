/*
 * Runs when its broadcast arrives and reads the check interval in minutes from Settings. If the
 * interval is positive, it sets a repeating RTC wakeup alarm that broadcasts to
 * PeriodicalServiceStartReceiver; otherwise it only logs.
 */
package net.soltedex.gasi.kremsalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.soltedex.gasi.kremsalarm.tools.Settings;

/**
 * This BroadcastReceiver is only meant to start the 
 * periodical Alarms for calling the PeriodicalServiceStartReceiver
 */

public class OnBootScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int intervalMINS=Settings.getPegelCheckIntervallMINS(context);
		// A zero or negative interval schedules nothing, and no earlier alarm is cancelled here.
		if (intervalMINS>0){
			// get the alarm service
			AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, PeriodicalServiceStartReceiver.class);
			// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier matching PendingIntent.
			// Start time 0 lies in the past, so the first alarm fires at once. Each interval is
			// minutes times 60000, e.g. 15 gives 900000 ms.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

			// set every X minutes:
			service.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, intervalMINS * 60 * 1000, pending);
			Log.d("OnBootScheduleReceiver","Started PeriodicalServiceStartReceiver; interval="+intervalMINS+"mins");
		} else {
			Log.d("OnBootScheduleReceiver","Did NOT start the PeriodicalServiceStartReceiver because the preferences said so!");
		} 
	}

}
