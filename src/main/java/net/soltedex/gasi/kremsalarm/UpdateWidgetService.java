package net.soltedex.gasi.kremsalarm;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class UpdateWidgetService extends Service {

	private static final boolean UPDATE_WIDGET_ON_CLICK = false;
	
	/**
	 * Static, so the last nonzero values outlive a single start while the process runs. After a
	 * restart they begin at 0 again.
	 */
	private static double prevAktWasserstandCM = 0;
	private static double prevWarnWasserstandCM = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Ermittelt aus dem aktuellen Pegel den Fuellstand des Widgets und stoesst einen Refresh der Widgets an.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Context ctx = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		// The intent must carry this extra and extras. Only these ids are redrawn; the ids from
		// AppWidgetManager are just logged.
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		Bundle extras = intent.getExtras();
		// getDouble yields 0 for a missing key, so an absent value and a real 0 both fall back to
		// the remembered one.
		double aktWasserstandCM = extras.getDouble("aktWasserstandCM");
		double warnWasserstandCM = extras.getDouble("warnWasserstandCM");
		// Bei 0 den zuletzt bekannten Wert verwenden, sonst diesen merken
		if(aktWasserstandCM == 0) {
			aktWasserstandCM = prevAktWasserstandCM;
		}
		else {
			prevAktWasserstandCM = aktWasserstandCM; 
		}
		if(warnWasserstandCM == 0) {
			warnWasserstandCM = prevWarnWasserstandCM;
		}
		else {
			prevWarnWasserstandCM = warnWasserstandCM;
		}
	    ComponentName thisWidget = new ComponentName(getApplicationContext(), CurrentPegelWidgetProvider.class);
	    int[] allWidgetIdsFromMgr = appWidgetManager.getAppWidgetIds(thisWidget);
		Log.d("UpdateWidgetService", "Number of widgets from extras: " + allWidgetIds.length);
		Log.d("UpdateWidgetService", "Number of widgets from AppWidgetManager: " + String.valueOf(allWidgetIdsFromMgr.length));

		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.current_pegel_widget_layout);
			buildAktPegelLayout(ctx, aktWasserstandCM, remoteViews);
			buildWarnPegelLayout(ctx, warnWasserstandCM, remoteViews);
			Intent clickTargetIntent = new Intent(ctx, ActivityCurrentPegel.class);
	        // Request code 0 and flags 0, so all widgets share one PendingIntent opening
	        // ActivityCurrentPegel.
	        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, clickTargetIntent, 0);            
			remoteViews.setOnClickPendingIntent(R.id.framelayout_luftwasser, pendingIntent);

			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		// Service beendet sich hier selbst
		stopSelf();

		super.onStart(intent, startId);
	}

	/**
	 * Aktuellen Pegel in Pixel-Balkenhöhe in View eintragen.
	 * @param ctx
	 * @param aktWasserstandCM  Wasserstand in cm
	 * @param remoteViews
	 */
	private void buildAktPegelLayout(Context ctx, double aktWasserstandCM, RemoteViews remoteViews) {
		// Pegel aktuell
		String aktPegelPrefix = ctx.getString(R.string.lbl_current_pegel_widget);
		String aktPegelStr = aktPegelPrefix + " " + ((int)aktWasserstandCM) + "cm";
		RemoteViews wasserRView = new RemoteViews(ctx.getPackageName(),R.layout.remote_imageview_spacer);
		RemoteViews luftRView = new RemoteViews(ctx.getPackageName(),R.layout.remote_imageview_spacer);
		RemoteViews textRViewAktPegel = new RemoteViews(ctx.getPackageName(),R.layout.remote_textview_gravity_left);
		wasserRView.setImageViewResource(R.id.remoteimageview_spacer,R.drawable.blue_pixel);
		textRViewAktPegel.setTextViewText(R.id.remotetextview_akt_pegel,aktPegelStr);

		// Wasserbalken in Layout eintragen: erst Luft, dann Text, dann Wasser
		remoteViews.removeAllViews(R.id.linearLayout_dynamic_wasser_luft);
		// Wasseranteil in Prozent berechnen: 300cm sind 50% (Screen)
		int wasserProzent = (int) (100 * aktWasserstandCM / ActivityCurrentPegel.MAX_VISIBLE_CM);
		// 600 cm fills the bar. At 300 cm, wasserProzent is 50 and luftProzent is 50, giving 16
		// air steps minus 3 (13), the label, then 16 water steps. Above 600 cm luftProzent goes
		// negative and no air steps are added.
		int luftProzent = 100 - wasserProzent;
		int genauigkeit = 3;  // 3% beträgt eine "Treppenstufe"...
		int textRViewWeight = 3;  // 3xLuftStufe
		// The label takes the place of three air steps, so the whole column stays at about 100 / 3
		// steps.
		for(int i = 0; i < ((luftProzent / genauigkeit) - textRViewWeight); i++) {
			remoteViews.addView(R.id.linearLayout_dynamic_wasser_luft, luftRView);
		}
		remoteViews.addView(R.id.linearLayout_dynamic_wasser_luft, textRViewAktPegel);
		for(int i = 0; i < wasserProzent / genauigkeit; i++) {
			remoteViews.addView(R.id.linearLayout_dynamic_wasser_luft, wasserRView);
		}
	}

	/**
	 * Ermittelt den Warnpegel in Pixel-Balkenhöhe und trägt diesen in ein View ein.
	 * @param ctx
	 * @param warnWasserstandCM
	 * @param remoteViews
	 */
	private void buildWarnPegelLayout(Context ctx, double warnWasserstandCM, RemoteViews remoteViews) {
	    String warnPegelPrefix = ctx.getString(R.string.lbl_warn_pegel_widget);
		String warnPegelStr = warnPegelPrefix + " " + ((int)warnWasserstandCM) + "cm";
		RemoteViews luftOberhalbRView = new RemoteViews(ctx.getPackageName(),R.layout.remote_imageview_spacer);
		RemoteViews warnBarRView = new RemoteViews(ctx.getPackageName(),R.layout.alarmgrenze_bar);
		RemoteViews luftUnterhalbRView = new RemoteViews(ctx.getPackageName(),R.layout.remote_imageview_spacer);
		RemoteViews textRViewWarnPegel = new RemoteViews(ctx.getPackageName(),R.layout.remote_textview_gravity_right);
		textRViewWarnPegel.setTextViewText(R.id.remotetextview_akt_pegel,warnPegelStr);

		// Warnbalken in Layout eintragen
		remoteViews.removeAllViews(R.id.linearLayout_dynamic_warnbar);
		// Anteil unterhalb der Warngrenze in Prozent berechnen: 300cm sind 50% (Screen)
		int luftUnterhalbProzent = (int) (100 * warnWasserstandCM / ActivityCurrentPegel.MAX_VISIBLE_CM);
		int luftOberhalbProzent = 100 - luftUnterhalbProzent;
		int genauigkeit = 3;  // 3% beträgt eine "Treppenstufe"...
		for(int i = 0; i < (luftOberhalbProzent / genauigkeit); i++) {
			remoteViews.addView(R.id.linearLayout_dynamic_warnbar, luftOberhalbRView);
		}
		remoteViews.addView(R.id.linearLayout_dynamic_warnbar, textRViewWarnPegel);
		remoteViews.addView(R.id.linearLayout_dynamic_warnbar, warnBarRView);
		for(int i = 0; i < luftUnterhalbProzent / genauigkeit; i++) {
			remoteViews.addView(R.id.linearLayout_dynamic_warnbar, luftUnterhalbRView);
		}		
	}
}
