/*
 * Starts PegelDownloadService on every widget update; drawing the widgets happens later, down that
 * service chain.
 */
package net.soltedex.gasi.kremsalarm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget: each update starts PegelDownloadService, which downloads the level and hands
 * it to UpdateWidgetService to draw the widgets.
 */
public class CurrentPegelWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// appWidgetIds is not passed on, so one service start covers the update however many
		// widgets it names.
		context.startService(new Intent(context, PegelDownloadService.class));
	}
}
