/*
 * Starts PegelDownloadService on every broadcast delivered to it, without looking at the intent's
 * action or extras.
 */
package net.soltedex.gasi.kremsalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PeriodicalServiceStartReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, PegelDownloadService.class);
		context.startService(service);		
	}
}
