package net.soltedex.gasi.kremsalarm;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.PegelDataSource;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.db.StationDataSource;
import net.soltedex.gasi.kremsalarm.tools.Helper;
import net.soltedex.gasi.kremsalarm.tools.Settings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started service that pulls water-level JSON, stores it through pegelDS and stationDS, refreshes
 * the widget and raises the alarm when the level reaches the configured threshold. Its public
 * getters are reached by clients through MyBinder.
 */
public class PegelDownloadService extends Service {
	
	private static final int PEGEL_COUNT_TO_SKIP = 3;
	
	private static final int PEGEL_WARNING_NOTIFICATION_ID = 982734;
	private static final int DOWNLOAD_PROGRESS_NOTIFICATION_ID = 982735;

	private static MediaPlayer player;

	 // Binder given to clients
    private final IBinder mBinder = new MyBinder();
    
	/**
	 * The data server's base, read when the service object is created: the system property
	 * kremsalarm.pegelserver, or the gauge's own server.
	 */
	private String pegelServer = System.getProperty("kremsalarm.pegelserver", "http://pegeldata.example");

	/**
	 * Index 0 is read on every start, 1 when the last three days are thin, and 2 for a whole year,
	 * where [YYYY] is replaced by the year.
	 */
	private String[] pegelURIsJson = new String[]{
			pegelServer + "/pegel/100_aktuell.json",
			pegelServer + "/pegel/100_3tage.json",
			pegelServer + "/pegel/100_[YYYY].json",
			"http://files.example/kremsalarm/100_[YYYY]_part.txt"
	};
	
	private PegelDataSource pegelDS = null;
	private StationDataSource stationDS = null; 
	private DownloadManager dm;
	private BroadcastReceiver receiver = null;
	private Locale locale;
	/**
	 * Static, so the flag outlives single service starts. Once it is true, later starts no longer
	 * check the three-day history.
	 */
	private static boolean last3daysDownloaded = false; // makeshift variable for determining
													// if data of the last three days
													// has to be downloaded seperately

	@Override
	public int onStartCommand(Intent i, int flags, int startid){
		Log.d("PegelRequestService", "Service was (re-)started!");
		
		// The data sources must be open before the download task runs, because the task writes
		// through them on a background thread.
		this.locale = getResources().getConfiguration().locale;

		pegelDS = new PegelDataSource(this);
		pegelDS.open();
		stationDS = new StationDataSource(this);
		stationDS.open();
		
		requestCurrentPegelDataOnline();

		// Runs right after the download is only queued, so the widget shows what the database
		// holds at this moment; the download task refreshes it again once it has stored the new
		// readings.
		updateWidget();
		return Service.START_NOT_STICKY; // don't restart the service after the OS killed it
	}

	/**
	 * Method to enforce updating widget.
	 */
	private void updateWidget() {
		Context ctx = this.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		ComponentName thisWidget = new ComponentName(ctx, CurrentPegelWidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		Log.d("updateWidget", "allWidgetIds: "+allWidgetIds.toString());

		Pegel p = getCurrentPegel();
		// The widget service is only started when a current level exists.
		if (p != null){
	        Intent intent = new Intent(ctx, UpdateWidgetService.class);
	        
	        // Pass an array of IDs to be updated
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	        
	        // also pass the current pegelvalue and the warning threshold
	        intent.putExtra("aktWasserstandCM", getCurrentPegel().getWasserstand());
	        // Sent as a double next to the current level, so the receiver reads both extras the
	        // same way.
	        intent.putExtra("warnWasserstandCM", (double)Settings.getAlarmpegelCM(ctx));
	        
	        ctx.startService(intent);
		}
		else{
			Log.d("updateWidget", "Current pegel is null!");
		}
	}
	
	/**
	 * Register to be notified when the download is finished. Triggers parsing of
	 * downloaded pegel data
	 */
	private void registerForFileDownload() {
		// One receiver serves every download and parses the one that the broadcast names.
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		            DownloadManager.Query query = new DownloadManager.Query();
		            query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
		            Cursor c = dm.query(query);
		            if (c.moveToFirst()) {
		                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		                int status = c.getInt(columnIndex);
		                if (DownloadManager.STATUS_SUCCESSFUL == status) {
		                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		                    toast("DOWNLAOD FERTIG");
		                    
		                    ParseDownloadedPegelFileTask task = new ParseDownloadedPegelFileTask();
		                    task.execute(uriString);
		                }
		            }
		            c.close();
		        }
		    }
		};

		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		if (pegelDS != null){
			pegelDS.close();
		}
		if (stationDS != null){
			stationDS.close();
		}
		if (receiver != null){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Triggers download of JSON with the latest pegel measurements
	 */
	private void requestCurrentPegelDataOnline() {
		Log.d("PegelRequestService", "Initiating download of current pegel online");
		
		// start background pegel data request
		PegelSmallDownloadTask taskCurrent = new PegelSmallDownloadTask(last3daysDownloaded, 0);
		// Skip count 0 means every measurement of the current feed is stored.
		taskCurrent.execute(pegelURIsJson[0]);
	}
	
	/**
	 * Triggers download of JSON with pegel measurements for the last 3 days if needed.
	 */
	private void conditionalLoadOf3Days(){
		//check if there is sufficient data available for the last 3 days
		final int daysNeeded = 3;
		
		Calendar calTo = Calendar.getInstance(locale);
		Calendar calFrom = Calendar.getInstance(locale);
		calFrom.add(Calendar.DAY_OF_MONTH, -daysNeeded);
		// Rows with a level above 0 are counted against daysNeeded. If fewer than 3 such rows come
		// back, the three-day feed is fetched.
		List<Pegel> lastXDaysPegelData = pegelDS.getFPegelHistory(calFrom.getTime(), calTo.getTime()
											, false, true, false, false);
		int daysAvailable = 0;
		for (Pegel p : lastXDaysPegelData){
			daysAvailable += (p.getWasserstand() > 0) ? 1 : 0;
		}
		
		if (daysAvailable < daysNeeded){
			Log.d("Last3DaysPegelData", "Initiating download of pegel for last "+daysNeeded+" days online (only "+daysAvailable+" are available)");
			// Passing true stops this task from calling conditionalLoadOf3Days again, and skip 3
			// stores only every fourth entry.
			PegelSmallDownloadTask task3Days = new PegelSmallDownloadTask(true, PEGEL_COUNT_TO_SKIP);
			task3Days.execute(pegelURIsJson[1]);
			last3daysDownloaded  = true;
		}
		else if (daysAvailable >= daysNeeded){
			Log.d("Last3DaysPegelData", "There is already pegeldata for the last "+daysAvailable+" days available!");
		}
	}

	/**
	 *  Triggers download of JSON with all pegel measurements of a specific year
	 * @param year the year for which to download all measurements
	 * @param loadDataParallel
	 *        false: use Download Manager to start pegel data download. The downloaded file is parsed when the download is complete
	 *        true: do download "by hand". Data is parsed instantly
	 */
	public void requestHistoricPegelDataOnline(int year, boolean loadDataParallel) {
		Log.d("PegelRequestService", "Downloading and processing pegel data for "+year);
		
		String pegelURIJson = pegelURIsJson[2];
		// For example, year 2013 gives ".../100_2013.json".
		pegelURIJson = pegelURIJson.replace("[YYYY]", ""+year);

		if (loadDataParallel){
			PegelLargeDownloadTask task = new PegelLargeDownloadTask();
			task.execute(pegelURIJson);
		}
		else{
			registerForFileDownload();

			dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pegelURIJson));
			dm.enqueue(request);
		}
	}
	
	
	/**
	 * Parses JSON arrays of pegel measurements & writes them to SQLite memory, explicetly given as parameter!
	 * Synchronized, as 2 threads can potentially execute this method.
	 * @param pegelData the JSON pegel data
	 * @param pegelCountToSkip pegel measurements to skip after each written one => no writing necessary for these
	 * @return the Pegel object of the latest pegel measurement
	 */
	public synchronized Pegel parsePegelData(String pegelData, final int pegelCountToSkip){
		// Synchronized because several AsyncTasks can call this at once and share the data
		// sources. Returns the last stored Pegel, or null when the array is empty or parsing fails
		// before the first write.
		Pegel pegel = null;
		
		try{
			Station station = null;
			JSONArray jsonArray = new JSONArray(pegelData);
			for (int i = 0; i < jsonArray.length(); i++){
				// With pegelCountToSkip 3, indices 0, 4, 8 ... are written. With 0, every index is
				// written.
				if (i % (1+pegelCountToSkip) == 0){
					JSONObject jsonObject = jsonArray.getJSONObject(i);//im JSON-Array an Position i
					pegel = JSONPegel.parseJSONPegel(jsonObject, locale);//JSON-Objekt in P. umwandeln
					// The station is parsed from the first written object only, and its id is
					// reused for the rest of the array.
					if (station == null){
						station = JSONPegel.parseJSONStation(jsonObject, locale);//JSON-Objekt in Station umwandeln
						station = stationDS.insertUpdate(station);//Station aktualisieren oder hinzufügen
					}
					
					pegel.setStation_id(station.getId());
					pegel.setGranularity(Calendar.MINUTE);
					pegel = pegelDS.insertPegel(pegel);
				}
				else{
					Log.d ("parsePegelData", "Skipped writing pegel to DB (on purpose)!");
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return pegel;
	}
	
	private void cancelDownloadProgressNotifications() {
		Context ctx = getApplicationContext();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(DOWNLOAD_PROGRESS_NOTIFICATION_ID);				
	}

	private void vibrate(){
		// Get instance of Vibrator from current Context
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Start without a delay
		// Vibrate for 100 milliseconds
		// Sleep for 1000 milliseconds
		long[] pattern = {0, 100, 1000, 100, 1000, 100, 1000, 100, 1000, 100, 1000};

		// The '-1' here means to vibrate once, as '-1' is out of bounds in pattern array.
		v.vibrate(pattern, -1);
	}

	/**
	 * checks if alarm pegel has been crossed and then warns.
	 */
	private void checkWasserstandAlarm(){
		Pegel p = pegelDS.getCurrentPegel();
		if (p != null){
			int alarmPegelCM = Settings.getAlarmpegelCM(this); 
			// The comparison is inclusive, so a level exactly at the threshold also warns.
			if (p.getWasserstand() >= alarmPegelCM){
				warn(p);
			}
			else{
				Log.d("checkWasserstandAlarm", "Nothing to worry about. Pegel is "+p.getWasserstandFormatted()+" and below "+alarmPegelCM+"cm");
			}
		}
		else {
			Log.e(ActivityCurrentPegel.class.toString(), "No pegel available!");
		}
	}
	
	
	public void warn(Pegel p){
		generateWarnNotification(p);
		vibrate();
		playSound();
	}
	
	private void playSound(){
		try {
			Settings.ALARM_PEGEL_SOUND_TYPE soundtype = Settings.getAlarmSoundType(this);
			
			// Returns before any player is created, so choosing no sound never touches the player.
			if (soundtype == Settings.ALARM_PEGEL_SOUND_TYPE.KEIN){
				Log.d("AlarmSoundPlayer", "User chose to play no sound on alarm!");
				return;
			}
			
			if (player == null){
				player = new MediaPlayer();
			}
			// The player is static and shared. A new alarm that arrives while one is sounding does
			// not restart it.
			if (player.isPlaying()){
				Log.d("AlarmSoundPlayer", "Mediaplayer is already playing");
				return;
			}

			// The asset file name is the enum constant name plus ".mp3".
			AssetFileDescriptor afd = getAssets().openFd(soundtype.name()+".mp3");
			
			// reset is needed to set a new data source on a player that has already been used.
			player.reset();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.start();
			

		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * generate a warn notification containing the pegel value & a link to the pegel activity
	 * @param p the Pegel to display
	 */
	private void generateWarnNotification(Pegel p){
		Context ctx = this.getApplicationContext();
		Resources res = getResources();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(ctx,	ActivityCurrentPegel.class);
		
		final int requestCodeWarning = 456;
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 456, so the tap
		// always opens a fresh intent.
		PendingIntent contentIntent	= PendingIntent.getActivity(ctx, requestCodeWarning,	notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String notif_ticker = res.getString(R.string.notif_pegelrequestservice_warn_title);
		String notif_title 	= notif_ticker;
		String notif_text 	= res.getString(R.string.notif_pegelrequestservice_warn_text);
		notif_text 			= notif_text.replace("[[wasserstandCM]]", p.getWasserstandFormatted());
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(contentIntent)
		 .setSmallIcon(R.drawable.ic_launcher_logo)
		 .setTicker(notif_ticker)
		 .setWhen(System.currentTimeMillis())
		 .setAutoCancel(true)
		 .setContentTitle(notif_title)
		 .setContentText(notif_text);
		
		Notification n = builder.build();
	
		// A fixed id means a new warning replaces the previous one instead of stacking.
		nm.notify(PEGEL_WARNING_NOTIFICATION_ID, n);
	}
	
	
	/**
	 * updates or generates a new notification while a pegel download is running, informing the
	 * user about the current date that is being downloaded. Click on the notification leads to
	 * the current pegel displayed on the app's start screen.
	 * @param dateInProgress the date last downloaded. 
	 */
	private void updateDownloadProgressNotification(Date dateInProgress){
		Context ctx = this.getApplicationContext();
		Resources res = getResources();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(ctx,	ActivityCurrentPegel.class);
		final int requestCodeDownloadProgress = 789;
		PendingIntent contentIntent	= PendingIntent.getActivity(ctx, requestCodeDownloadProgress,	notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		String dateInProgressStr = Helper.formatDate(locale, dateInProgress, Helper.DTS_FORMAT_DATE);
		String notif_ticker = res.getString(R.string.notif_pegelrequestservice_download_progress_title).replace("[[datumInArbeit]]", dateInProgressStr);
		String notif_title 	= notif_ticker;
		String notif_text 	= res.getString(R.string.notif_pegelrequestservice_download_progress_text);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentIntent(contentIntent)
		 .setSmallIcon(R.drawable.ic_menu_download)
		 .setTicker(notif_ticker)
		 .setWhen(System.currentTimeMillis())
		 .setAutoCancel(true)
		 .setContentTitle(notif_title)
		 .setContentText(notif_text);
		
		Notification n = builder.build();
		
		
		// Every call overwrites the same notification, so only the latest date is shown.
		nm.notify(DOWNLOAD_PROGRESS_NOTIFICATION_ID, n);
	}
	
	//////////Getter + inherited methods
	public Pegel getCurrentPegel(){
		return ((pegelDS != null) ? pegelDS.getCurrentPegel() : null);
	}
	
	public List<Pegel> getPegelHistory(int historySize){
		return ((pegelDS != null) ? pegelDS.getPegelHistory(historySize) : new ArrayList<Pegel>(0));
	}
	
	/**
	 * Get pegel data over the supplied time period. The grouping and the use of raw data
	 * depend on the requested accurateness.
	 * @param historyStartDTS
	 * @param historyEndDTS
	 * @param pegelHistoryAccuratness
	 * @return
	 */
	public List<Pegel> getFPegelHistory(Date historyStartDTS, Date historyEndDTS, Settings.PEGEL_HISTORY_ACCURATNESS pegelHistoryAccuratness){
		List<Pegel> fPegelHistory;
		if (pegelDS != null){
			// HIGH gives raw data grouped per minute, MEDIUM gives raw data only, and any other
			// value gives neither.
			boolean groupByMinute = 	(pegelHistoryAccuratness == Settings.PEGEL_HISTORY_ACCURATNESS.HIGH);
			boolean getRawData = (	pegelHistoryAccuratness == Settings.PEGEL_HISTORY_ACCURATNESS.HIGH 
									|| pegelHistoryAccuratness == Settings.PEGEL_HISTORY_ACCURATNESS.MEDIUM);
			
			fPegelHistory = pegelDS.getFPegelHistory(historyStartDTS, historyEndDTS, false, true, getRawData, groupByMinute);
		}
		else{
			fPegelHistory = new ArrayList<Pegel>(0);
		}
		return fPegelHistory;
	}
	
	/**
	 * Get pegel data over the supplied time period, in a hierarchy depending on the supplied @param granularity
	 * @param historyStartDTS		the start of the period to request
	 * @param historyEndDTS			the end of the period to request
	 * @param granularity			the maximum granularity for the data to be requested
	 * @return
	 */
	public List<Pegel> getHierarchicPegelHistory(Date historyStartDTS, Date historyEndDTS, int granularity){
		return ((pegelDS != null) ? pegelDS.getHierarchicFPegelHistory(historyStartDTS, historyEndDTS, granularity) : new ArrayList<Pegel>(0));
	}
	
	public Station getStationByStationskennung(int displayedStationskennung){
		return ((stationDS != null) ? stationDS.getStationByStationskennung(displayedStationskennung) : null);
	}
	
	/**
	 * get MIN() or MAX() DTS value from pegel table.
	 * @param minOrMax has to be "MAX" or "MIN". Determines the returned minimum/maximum
	 * @return minimum or maximum DTS value of pegel table
	 */
	public Date getMinMaxDateFromPegelTable(String minOrMax){
		return ((pegelDS != null) ? pegelDS.getMinMaxDTSfromPegel(minOrMax) : null);
	}

	public class MyBinder extends Binder {
		/**
		 * Hands out the service object itself, so this binder only works for clients in the same
		 * process.
		 */
		PegelDownloadService getService() {
            // Return this service instance so clients can call public methods
            return PegelDownloadService.this;
        }
    }
	
	
	/**
	 * AsyncTask that executes a HTTP request to download a JSON & triggers processing it, of a small file.
	 */
	private class PegelSmallDownloadTask extends AsyncTask<String, Void, String>{

		private boolean last3daysDownloaded;
		private int pegelCountToSkip;
		
		public PegelSmallDownloadTask(boolean last3daysDownloadedArg, int pegelCountToSkipArg){
			this.last3daysDownloaded = last3daysDownloadedArg;
			this.pegelCountToSkip = pegelCountToSkipArg;
		}

		@Override
		protected String doInBackground(String... urls) {
			Log.d(PegelDownloadService.class.getName(), "Requesting pegel data online");

			String pegelData = "";
			for (String url : urls){
				StringBuilder pegelDataRaw = readJsonFromURI(url);
				// The 14 leading characters and the last one are dropped before parsing. For
				// example, a 20-character body keeps characters 14 to 18, which is 5 characters.
				// Bodies of 14 characters or fewer, including failed requests, add nothing.
				if (pegelDataRaw.length() > 14){//cut off the 14 leading characters and the last one
					pegelData += pegelDataRaw.substring(14, pegelDataRaw.length() - 1);
				}
			}

			parsePegelData(pegelData, pegelCountToSkip);
			updateWidget();
			checkWasserstandAlarm();

			if (!last3daysDownloaded){
				conditionalLoadOf3Days();
			}

						
			return pegelData;
		}
		
		/**
		 * the Stringbuilder returned contains (raw) json content of the provided URI
		 * @param uri from which to fetch content
		 */
		private StringBuilder readJsonFromURI(String uri){
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(uri);
			try{
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200){
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} else {
					Log.e(ActivityCurrentPegel.class.toString(), "Failed to download file");
				}
			}
			catch(ClientProtocolException e){
				e.printStackTrace();
			}
			catch(IOException e){
				e.printStackTrace();
			}
			return builder;
		}
	}
	
	
	/**
	 * AsyncTask that executes a HTTP request to download a JSON & triggers processing it, of a large file.
	 */
	private class PegelLargeDownloadTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... urls) {
			Log.d(PegelDownloadService.class.getName(), "Requesting pegel data online");
			
			String pegelData = "";
			for (String url : urls){
				readJsonFromURI(url);
			}
			checkWasserstandAlarm();			
						
			return pegelData;
		}


		private StringBuilder readJsonFromURI(String uri){
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(uri);
			try{
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == 200){
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));

					int chrI;
					String skipStr, pegelData;

					int pegelCount = 0;
					// A value of 0 or less ends the loop. That covers end of stream (-1) and also
					// a NUL character.
					while ((chrI = reader.read()) > 0) {
						// The character right after the previous '}' is always consumed here as a
						// separator. At least one character must stand between '}' and the next
						// '{', or that '{' is lost.
						skipStr = ""+((char)chrI);
						skip: while ((chrI = reader.read()) > 0) {
							if (chrI == '{'){//Anfang vom JSON:
								break skip;
							}
							skipStr += (char)chrI;
							Log.d("skipped chr", chrI+"='"+((char)chrI)+"'");
						}
						Log.d("Skipped String: ", skipStr);
						
						pegelData = "";
						read: while ((chrI = reader.read()) > 0) {
						   // Reading stops at the first '}', so each object must contain no
						   // nested braces.
						   if (chrI == '}'){//Ende vom JSON-Tag
						      break read;
						   }
						   else {
						      pegelData += (char)chrI;
						   }
						}
						Log.d("zw. { und }: ", pegelData);
						
						// Objects 0, 4, 8 ... are parsed, and the rest are only counted.
						if (pegelCount % 4 == 0){
							// only parse every 4th entity
							Pegel pegel = parsePegelData("[{"+pegelData+"}]", 0);
							if (pegel != null){
								//only update when a value was received/processed
								updateDownloadProgressNotification(pegel.getTimestamp());
							}
						}
						pegelCount++;
					}
				} else {
					Log.e(ActivityCurrentPegel.class.toString(), "Failed to download file");					
				}
			}
			catch(ClientProtocolException e){
				e.printStackTrace();
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
			// Runs on success and on failure, so the progress notification never outlives the
			// task.
			cancelDownloadProgressNotifications();
			
			return builder;
		}
	}
	
	
	/**
	 * AsyncTask that reads a local JSON-txt-file (that has been downloaded by 
	 * the Download Manager) and triggers processing it, of a large file.
	 */
	private class ParseDownloadedPegelFileTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... urls) {
			Log.d(PegelDownloadService.class.getName(), "Requesting pegel data online");
			
			String pegelData = "";
			for (String url : urls){
				readJsonFromURI(url);
			}
			checkWasserstandAlarm();			
						
			return pegelData;
		}


		private StringBuilder readJsonFromURI(String uri){
			StringBuilder builder = new StringBuilder();
			try {
				// uri is the local URI that DownloadManager reported for the finished download.
				InputStream is = getContentResolver().openInputStream(Uri.parse(uri));
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				
				int chrI;
				String skipStr, pegelData;

				int pegelCount = 0;
				// Uses the same brace scanning as PegelLargeDownloadTask. Objects must be flat,
				// must be separated by at least one character, and only every fourth one is
				// stored.
				while ((chrI = reader.read()) > 0) {
					skipStr = ""+((char)chrI);
					skip: while ((chrI = reader.read()) > 0) {
						if (chrI == '{'){//Anfang vom JSON:
							break skip;
						}
						skipStr += (char)chrI;
						Log.d("skipped chr", chrI+"='"+((char)chrI)+"'");
					}
					Log.d("Skipped String: ", skipStr);
					
					pegelData = "";
					read: while ((chrI = reader.read()) > 0) {
					   if (chrI == '}'){//Ende vom JSON-Tag
					      break read;
					   }
					   else {
					      pegelData += (char)chrI;
					   }
					}
					Log.d("zw. { und }: ", pegelData);
					
					if (pegelCount % 4 == 0){
						// only parse every 4th entity
						Pegel pegel = parsePegelData("[{"+pegelData+"}]", 0);
						if (pegel != null){
							//only update when a value was received/processed
							updateDownloadProgressNotification(pegel.getTimestamp());
						}
					}
					pegelCount++;
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			cancelDownloadProgressNotifications();
			
			return builder;
		}
	}
	
	private void toast(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
