/*
 * Creates and migrates the app's SQLite schema: a station table, a pegel table of water-level
 * readings, date and time lookup tables, a table of parent granularities, and views over them. A
 * single shared instance comes from getInstance. onCreate feeds a fresh database through every
 * upgrade step from 0 to 8, while onUpgrade and onDowngrade move one version at a time, calling
 * one private step method per version. Later steps rely on earlier ones: pegel's datum_id and
 * zeit_id point into d_datum and d_zeit, aggregated rows are built from finer rows, and the
 * parentPegel view links rows through the granularity chain.
 */
package net.soltedex.gasi.kremsalarm.db;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.tools.Helper;

public class KremsAlarmSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "kremsalarm.db";
	/**
	 * Must equal the highest step onUpgrade handles. onCreate passes its own literal 8, so adding
	 * a step means changing both and adding an upgradeToVersionN branch.
	 */
	private static final int DATABASE_VERSION = 8;
	/**
	 * Read once from the configuration at construction and passed to the DatumZeitDataSource calls
	 * in upgradeToVersion2. Because the instance is shared, a later locale change does not reach
	 * it.
	 */
	private Locale locale;

	public static final String TABLE_STATION = "station";
	public static final String TABLE_PEGEL = "pegel";
	public static final String TABLE_DATUM = "d_datum";
	public static final String TABLE_ZEIT = "d_zeit";
	public static final String TABLE_PARENTGRANULARITY_add8 = "d_parent_granularity";
	
	public static final String VIEW_PARENTPEGEL_add4 = "parentPegel";
	
	/**
	 * Station, pegel, d_datum and d_zeit all use this one key name, so every *_ID alias below
	 * resolves to "_id".
	 */
	public static final String COLUMN_ID = "_id";
	
	public static final String COLUMN_STATION_ID = COLUMN_ID;
	public static final String COLUMN_STATION_STATIONSKENNUNG = "stationskennung";
	public static final String COLUMN_STATION_NAME = "name";
	public static final String COLUMN_STATION_GEWAESSER = "gewaesser";
	public static final String COLUMN_STATION_DBMSNR = "dbmsnr";
	public static final String COLUMN_STATION_HZBNR = "hzbnr";
	public static final String COLUMN_STATION_LATITUDE = "latitude";
	public static final String COLUMN_STATION_LONGITUDE = "longitude";
	public static final String COLUMN_STATION_VORWARN = "vorwarn";
	public static final String COLUMN_STATION_WARN = "warn";
	public static final String COLUMN_STATION_TIMESTAMP = "timestamp";
	/**
	 * Neither column is part of createTableStation, and copyDataTableStation does not select them,
	 * so the rebuild in upgradeToVersion4 leaves them behind.
	 */
	public static final String COLUMN_STATION_DOWNLOADTIMESTAMP_del4 = "downloadtimestamp";
	public static final String COLUMN_STATION_UNIT_del4 = "unit";

	
	public static final String COLUMN_PEGEL_ID = COLUMN_ID;
	public static final String COLUMN_PEGEL_STATION_ID = "station_id";
	public static final String COLUMN_PEGEL_WASSERSTAND = "wasserstand";
	public static final String COLUMN_PEGEL_TIMESTAMP = "timestamp";
	/**
	 * None of these names is a column in createTablePegel, so copyDataTablePegel copies none of
	 * them.
	 */
	public static final String COLUMN_PEGEL_STATUS_del4 = "status";
	public static final String COLUMN_PEGEL_UNIT_del4 = "unit";
	public static final String COLUMN_PEGEL_PARAMETER_del4 = "parameter";
	public static final String COLUMN_PEGEL_DOWNLOADTIMESTAMP_del4 = "downloadtimestamp";
	public static final String COLUMN_PEGEL_UPDATE_del4 = "update_freq";
	public static final String COLUMN_PEGEL_DATUM_ID_add4 = "datum_id";
	public static final String COLUMN_PEGEL_ZEIT_ID_add4 = "zeit_id";
	public static final String COLUMN_PEGEL_GRANULARITY_add4 = "granularity";

	public static final String COLUMN_PARENTPEGEL_PARENT_ID_add4 = "parent_id";
	public static final String COLUMN_PARENTPEGEL_CHILD_ID_add4 = "child_id";
	public static final String COLUMN_PARENTGRANULARITY_CHILD_GRANULARITY_add8 = "child_granularity";
	public static final String COLUMN_PARENTGRANULARITY_PARENT_GRANULARITY_add8 = "parent_granularity";
	
	public static final String VIEW_FPEGEL_del4 = "f_pegel";
	public static final String COLUMN_FPEGEL_ID_del4 = COLUMN_ID;
	public static final String COLUMN_FPEGEL_STATION_ID_del4 = "station_id";
	public static final String COLUMN_FPEGEL_WASSERSTAND_del4 = "wasserstand";
	public static final String COLUMN_FPEGEL_STATUS_del4 = "status";
	public static final String COLUMN_FPEGEL_TIMESTAMP_del4 = "timestamp";
	public static final String COLUMN_FPEGEL_UNIT_del4 = "unit";
	public static final String COLUMN_FPEGEL_PARAMETER_del4 = "parameter";
	public static final String COLUMN_FPEGEL_DOWNLOADTIMESTAMP_del4 = "downloadtimestamp";
	public static final String COLUMN_FPEGEL_UPDATE_del4 = "update_freq";
	public static final String COLUMN_FPEGEL_GRANULARITY_del4 = "granularity";

	public static final String COLUMN_DATUM_ID = COLUMN_ID;
	public static final String COLUMN_DATUM_DATUM = "datum";
	public static final String COLUMN_DATUM_TAG = "tag";
	public static final String COLUMN_DATUM_MONAT = "monat";
	public static final String COLUMN_DATUM_JAHR = "jahr";
	
	public static final String COLUMN_ZEIT_ID = COLUMN_ID;
	public static final String COLUMN_ZEIT_ZEIT = "zeit";
	public static final String COLUMN_ZEIT_STUNDE = "stunde";
	public static final String COLUMN_ZEIT_MINUTE = "minute";
	
	public static final String COLUMN_GRANULARITY_add4 = "granularity";
	
	private static KremsAlarmSQLiteHelper mInstance = null;
	
	/**
	 * Wraps the application context rather than the caller's, so the shared helper does not keep
	 * an Activity or other short-lived context alive.
	 */
	public static KremsAlarmSQLiteHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new KremsAlarmSQLiteHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	private KremsAlarmSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Configuration config = context.getResources().getConfiguration();
		locale = config.locale;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Starting from 0 makes a new database run steps 1 to 8 in order and end with the same
		// schema as an upgraded one; the literal 8 has to track DATABASE_VERSION.
		onUpgrade(database, 0, 8);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(KremsAlarmSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                 + newVersion + "!");
		if (oldVersion < newVersion) {
			// Runs each intermediate step once, in ascending order; for example, going from 5 to 8
			// runs steps 6, 7 and 8.
			for (int v=oldVersion+1; v <= newVersion; v++) {
				if (v == 1) {
					this.upgradeToVersion1(db);
				}
				if (v == 2) {
					this.upgradeToVersion2(db);
				}
				if (v == 3) {
					this.upgradeToVersion3(db);
				}
				if (v == 4) {
					this.upgradeToVersion4(db);
				}
				if (v == 5) {
					this.upgradeToVersion5(db);
				}
				if (v == 6) {
					this.upgradeToVersion6(db);
				}
				if (v == 7) {
					this.upgradeToVersion7(db);
				}
				if (v == 8) {
					this.upgradeToVersion8(db);
				}
			}
		} else {
			Log.d(KremsAlarmSQLiteHelper.class.getName(), "Schema is up to date!");
		}
	}

	/**
	 * Uses the current table definitions, so pegel already has its granularity, datum_id and
	 * zeit_id columns at this step.
	 */
	private void upgradeToVersion1(SQLiteDatabase db) {
		createTableStation(db);
		createTablePegel(db);
	}
	
	/**
	 * Creates d_datum and d_zeit, fills the time table, then fills the date table for the span
	 * between the earliest and latest pegel timestamps. If pegel is empty, either bound comes back
	 * null, and both fall back to the current moment.
	 */
	private void upgradeToVersion2(SQLiteDatabase db) {
		createDateTimeTables(db);
		DatumZeitDataSource.initTimeTable(db, locale);
		Date minPegelDatum = DatumZeitDataSource.getFunctionTimestampFromPegelTable(db, "min", locale);
		Date maxPegelDatum = DatumZeitDataSource.getFunctionTimestampFromPegelTable(db, "max", locale);
		if (minPegelDatum == null || maxPegelDatum == null) {
			minPegelDatum = new Date();
			maxPegelDatum = new Date();
		}
		DatumZeitDataSource.updateDateTable(db, minPegelDatum, maxPegelDatum, locale);
		createViewFPegel(db);
	}

	/**
	 * Drops f_pegel, d_datum and d_zeit and reruns step 2, rebuilding them from scratch.
	 */
	private void upgradeToVersion3(SQLiteDatabase db) {
		downgradeToVersion1(db);
		upgradeToVersion2(db);
	}

	/**
	 * Replaces station and pegel with the current definitions by renaming, recreating and copying.
	 * Each copy must run after its new table exists and before its _tmp table is dropped.
	 */
	private void upgradeToVersion4(SQLiteDatabase db) {
		this.dropView(db, VIEW_FPEGEL_del4);

		this.renameTable(db, TABLE_STATION, TABLE_STATION + "_tmp");
		this.renameTable(db, TABLE_PEGEL, TABLE_PEGEL+ "_tmp");
		
		this.createTableStation(db);
		this.createTablePegel(db);

		this.copyDataTableStation(db, TABLE_STATION + "_tmp", TABLE_STATION);
		this.copyDataTablePegel(db, TABLE_PEGEL + "_tmp", TABLE_PEGEL);

		this.dropTable(db, TABLE_STATION + "_tmp");
		this.dropTable(db, TABLE_PEGEL + "_tmp");
		
		// The drops use "if exists", so they do nothing on a database that never had these
		// objects. The table is created before the view that joins it and is filled last.
		this.dropView(db, VIEW_PARENTPEGEL_add4);
		this.dropTable(db, TABLE_PARENTGRANULARITY_add8);
		this.createTableParentGranularity(db);
		this.createViewParentPegel(db);
		this.fillTableParentGranularity(db);
		

	}

	private void upgradeToVersion5(SQLiteDatabase db) {
		this.createHierarchy(db);
	}

	/**
	 * Adds aggregated rows level by level: hour, day, month, year, era (Calendar constants 11, 5,
	 * 2, 1, 0). Each level reads the rows at the granularity Helper.getFinerGranularity gives for
	 * it. Running this again without clearHierarchy inserts the aggregates a second time.
	 */
	private void createHierarchy(SQLiteDatabase db) {
		this.createHierarchyLevel(db, Calendar.HOUR_OF_DAY);
	    this.createHierarchyLevel(db, Calendar.DAY_OF_MONTH);
	    this.createHierarchyLevel(db, Calendar.MONTH);
	    this.createHierarchyLevel(db, Calendar.YEAR);
	    this.createHierarchyLevel(db, Calendar.ERA);
	}

	private void upgradeToVersion6(SQLiteDatabase db) {
		// For every timestamp that occurs more than once at one granularity, deletes the row with
		// the highest _id in each (timestamp, granularity) group of that timestamp. station_id is
		// not part of the grouping.
		String deleteDuplicateRows = 
				  "delete from pegel where _ID in ("
				+ "\r	select max(_id) FROM " + TABLE_PEGEL + " where timestamp in ("
				+ "\r		SELECT"
				+ "\r			p.timestamp"
				+ "\r		FROM"
				+ "\r			" + TABLE_PEGEL + " p"
				+ "\r		GROUP BY"
				+ "\r			p.timestamp"
				+ "\r			, p.granularity"
				+ "\r		HAVING COUNT(*) > 1	"
				+ "\r	)	"
				+ "\r	group by timestamp, granularity"
				+ "\r)";
		db.execSQL(deleteDuplicateRows);
	}


	private void upgradeToVersion7(SQLiteDatabase db) {
		String updateSTMT = "";

		// Remaps granularity codes 5→12, 4→11 and 3→5. The 5→12 update runs before 3→5; otherwise
		// rows just moved from 3 to 5 would be moved on to 12. The statements for 2 and 1 map
		// those codes onto themselves.
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 12 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 5;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 11 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 4;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 5 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 3;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 2 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 2;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 1 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 1;";
		db.execSQL(updateSTMT);

	}
	
	/**
	 * Rebuilds the granularity table and the view, then deletes every aggregated row and
	 * regenerates the hierarchy from the rows left at granularity 12.
	 */
	private void upgradeToVersion8(SQLiteDatabase db) {
		this.dropView(db, VIEW_PARENTPEGEL_add4);
		this.dropTable(db, TABLE_PARENTGRANULARITY_add8);
		this.createTableParentGranularity(db);	
		this.createViewParentPegel(db);
		this.fillTableParentGranularity(db);
		this.clearHierarchy(db);
		this.createHierarchy(db);
	}
	/**
	 * Fills the child-to-parent chain 12→11→5→2→1→0, which are Calendar.MINUTE, HOUR_OF_DAY,
	 * DAY_OF_MONTH, MONTH, YEAR and ERA. child_granularity is the primary key, so running this on
	 * a filled table fails at the first insert; callers drop and recreate the table first.
	 */
	private void fillTableParentGranularity(SQLiteDatabase db) {
		String stmt = "insert into " + TABLE_PARENTGRANULARITY_add8 + " (child_granularity, parent_granularity) values (12,11);";
		db.execSQL(stmt);

		stmt = "insert into " + TABLE_PARENTGRANULARITY_add8 + " (child_granularity, parent_granularity) values (11,5);";
		db.execSQL(stmt);

		stmt = "insert into " + TABLE_PARENTGRANULARITY_add8 + " (child_granularity, parent_granularity) values (5,2);";
		db.execSQL(stmt);

		stmt = "insert into " + TABLE_PARENTGRANULARITY_add8 + " (child_granularity, parent_granularity) values (2,1);";
		db.execSQL(stmt);
		
		stmt = "insert into " + TABLE_PARENTGRANULARITY_add8 + " (child_granularity, parent_granularity) values (1,0);";
		db.execSQL(stmt);

	}

	private void createTableParentGranularity(SQLiteDatabase db) {
		
		String createTable = "create table " + TABLE_PARENTGRANULARITY_add8 + "("
				+ "\r  child_granularity int primary key"
				+ "\r  ,parent_granularity int"
				+ "\r);";
		db.execSQL(createTable);
	}
	/**
	 * Pairs each pegel row p with every row at p's parent granularity that covers the same period.
	 * Each date or time part must match unless p is at or above the level where that part no
	 * longer matters: year is ignored for granularity ≤ 1, month for ≤ 2, day for ≤ 5, hour for ≤
	 * 11. For example, a minute row (12) needs the hour row (11) with the same year, month, day
	 * and hour. A day row (5) needs the month row (2) with the same year and month. Station is not
	 * compared.
	 */
	private void createViewParentPegel(SQLiteDatabase db) {
		
		String createView = "create view " + VIEW_PARENTPEGEL_add4 + " as"
				+ "\rSELECT"
				+ "\r	p._id as " + COLUMN_PARENTPEGEL_CHILD_ID_add4 + "\r	, pParent._id as " + COLUMN_PARENTPEGEL_PARENT_ID_add4
				+ "\rFROM"
				+ "\r	" + TABLE_PEGEL + " p"
				+ "\r	inner join " + TABLE_DATUM + " d ON d." + COLUMN_ID + " = p." + COLUMN_PEGEL_DATUM_ID_add4
				+ "\r	inner join " + TABLE_ZEIT + " z ON z." + COLUMN_ID + " = p." + COLUMN_PEGEL_ZEIT_ID_add4
				+ "\r   inner join " + TABLE_PARENTGRANULARITY_add8 + " dpg ON dpg." + COLUMN_PARENTGRANULARITY_CHILD_GRANULARITY_add8
				+ " = p." + COLUMN_PEGEL_GRANULARITY_add4
				+ "\r   INNER JOIN " + TABLE_PEGEL + " pParent ON pParent." + COLUMN_PEGEL_GRANULARITY_add4
				+ " = dpg." + COLUMN_PARENTGRANULARITY_PARENT_GRANULARITY_add8
				+ "\r	inner join " + TABLE_DATUM + " dParent"
				+ "\r		ON dParent." + COLUMN_ID + " = pParent." + COLUMN_PEGEL_DATUM_ID_add4
				+ "\r		and (dParent." + COLUMN_DATUM_JAHR + " = d." + COLUMN_DATUM_JAHR + " or p." + COLUMN_PEGEL_GRANULARITY_add4 + " <= 1)"
				+ "\r		and (dParent." + COLUMN_DATUM_MONAT + " = d." + COLUMN_DATUM_MONAT + " or p." + COLUMN_PEGEL_GRANULARITY_add4 + " <= 2)"
				+ "\r		and (dParent." + COLUMN_DATUM_TAG + " = d." + COLUMN_DATUM_TAG + " or p." + COLUMN_PEGEL_GRANULARITY_add4 + " <= 5)"
				+ "\r	inner join " + TABLE_ZEIT + " zParent"
				+ "\r		ON (zParent." + COLUMN_ID + " = pParent." + COLUMN_PEGEL_ZEIT_ID_add4 + ")"
				+ "\r		and (zParent." + COLUMN_ZEIT_STUNDE + " = z." + COLUMN_ZEIT_STUNDE + " or p." + COLUMN_PEGEL_GRANULARITY_add4 + " <= 11)";
		db.execSQL(createView);
	}

	/**
	 * Inserts one row per period at granularity g, averaging wasserstand over the rows whose
	 * granularity is Helper.getFinerGranularity(g). The period is made of the parts whose Calendar
	 * constant is ≤ g. For g = DAY_OF_MONTH (5), groups are year, month and day. ddNeu is that
	 * same date, and dzNeu is unrestricted, so the new row gets that date and the smallest zeit in
	 * d_zeit.
	 */
	private void createHierarchyLevel(SQLiteDatabase db, int targetGranularity) {
		// Only the YEAR condition starts with ON and the others with "and". This works because g ≥
		// MONTH or g ≥ DAY_OF_MONTH implies g ≥ YEAR.
		int g = targetGranularity;
		// Within a group, every fp row joins the same set of ddNeu and dzNeu rows, since those
		// joins use only grouped parts; the repeated rows therefore leave avg unchanged.
		// 'stdGroupValue' is a constant first item that lets each optional part start with a
		// comma. For ERA (0) it is the only item, giving one group over all finer rows, and ddNeu
		// and dzNeu get no ON clause at all.
		String insertSTMT = "INSERT INTO " + TABLE_PEGEL + " ("
				+ "\r" +COLUMN_PEGEL_STATION_ID + ", "
				+ "\r" + COLUMN_PEGEL_GRANULARITY_add4 + ", "
				+ "\r" + COLUMN_PEGEL_WASSERSTAND + ", "
				+ "\r" + COLUMN_PEGEL_TIMESTAMP + ", "
				+ "\r" + COLUMN_PEGEL_DATUM_ID_add4 + ", "
				+ "\r" + COLUMN_PEGEL_ZEIT_ID_add4 + ")"
				
				+ "\rSELECT"
				+ "\r	  min(fp." + COLUMN_PEGEL_STATION_ID + ") as " + COLUMN_PEGEL_STATION_ID
				+ "\r	, " + g + " as " + COLUMN_PEGEL_GRANULARITY_add4
				+ "\r	, avg(fp." + COLUMN_PEGEL_WASSERSTAND + ") as " + COLUMN_PEGEL_WASSERSTAND
				+ "\r	, (min(ddNeu." + COLUMN_DATUM_DATUM + ") || 'T' || min(dzNeu." + COLUMN_ZEIT_ZEIT + ") || '+0000') as " + COLUMN_PEGEL_TIMESTAMP
				+ "\r	, min(ddNeu." + COLUMN_ID + ") as " + COLUMN_PEGEL_DATUM_ID_add4
				+ "\r	, min(dzNeu." + COLUMN_ID + ") as " + COLUMN_PEGEL_ZEIT_ID_add4
				+ "\rFROM"
				+ "\r	" + TABLE_PEGEL + " fp"
				+ "\r" + "	INNER JOIN " + TABLE_DATUM + " dd ON dd." + COLUMN_ID + " = fp." + COLUMN_PEGEL_DATUM_ID_add4
				+ "\r" + "	INNER JOIN " + TABLE_ZEIT + " dz ON dz." + COLUMN_ID + " = fp." + COLUMN_PEGEL_ZEIT_ID_add4
				+ "\r" + "	INNER JOIN " + TABLE_DATUM + " ddNeu "
						+ "\r"
						+ ((g >= Calendar.YEAR)? "		ON ddNeu." + COLUMN_DATUM_JAHR + " = dd." + COLUMN_DATUM_JAHR + "\r" : "")
						+ ((g >= Calendar.MONTH)? "		and ddNeu." + COLUMN_DATUM_MONAT + " = dd." + COLUMN_DATUM_MONAT + "\r" : "")
						+ ((g >= Calendar.DAY_OF_MONTH)? "		and ddNeu." + COLUMN_DATUM_TAG + " = dd." + COLUMN_DATUM_TAG + "\r" : "")
				+ "	INNER JOIN " + TABLE_ZEIT + " dzNeu "
						+ "\r"
						+ ((g >= Calendar.HOUR_OF_DAY)? "		ON dzNeu." + COLUMN_ZEIT_STUNDE + " = dz." + COLUMN_ZEIT_STUNDE + "\r" : "")
				+ "WHERE"
				+ "\r	fp." + COLUMN_PEGEL_GRANULARITY_add4 + " = " + Helper.getFinerGranularity(g)
				+ "\r" + "GROUP BY"
				+ "\r" + "	'stdGroupValue'"
						+ "\r" + ((g >= Calendar.YEAR)? "	, dd." + COLUMN_DATUM_JAHR +"\r" : "")
						+ ((g >= Calendar.MONTH)? "	, dd." + COLUMN_DATUM_MONAT +"\r" : "")
						+ ((g >= Calendar.DAY_OF_MONTH)? "	, dd." + COLUMN_DATUM_TAG +"\r" : "")
						+ ((g >= Calendar.HOUR_OF_DAY)? "	, dz." + COLUMN_ZEIT_STUNDE +"\r" : "")
				+ "ORDER BY"
				+ "\r" + "	'stdGroupValue'"
						+ "\r" + ((g >= Calendar.YEAR)? "	, dd." + COLUMN_DATUM_JAHR +"\r" : "")
						+ ((g >= Calendar.MONTH)? "	, dd." + COLUMN_DATUM_MONAT +"\r" : "")
						+ ((g >= Calendar.DAY_OF_MONTH)? "	, dd." + COLUMN_DATUM_TAG +"\r" : "")
						+ ((g >= Calendar.HOUR_OF_DAY)? "	, dz." + COLUMN_ZEIT_STUNDE +"\r" : "")
						;
		
		db.execSQL(insertSTMT);
	}

	@Override
	public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(KremsAlarmSQLiteHelper.class.getName(), "Downgrading database from version " + oldVersion
                + " to " + newVersion + "!");
        
		if (oldVersion > newVersion) {
			// Runs the step that turns version targetV+1 into targetV, walking downward; going
			// from 8 to 6 runs downgradeToVersion7 and then downgradeToVersion6. A target of 0 has
			// no branch.
			for(int targetV = oldVersion-1; targetV >= newVersion; targetV--) {
				if (targetV == 1) {
					this.downgradeToVersion1(db);
				}
				if (targetV == 2) {
					this.downgradeToVersion2(db);
				}
				if (targetV == 3) {
					this.downgradeToVersion3(db);
				}
				if (targetV == 4) {
					this.downgradeToVersion4(db);
				}
				if (targetV == 5) {
					this.downgradeToVersion5(db);
				}
				if (targetV == 6) {
					this.downgradeToVersion6(db);
				}
				if (targetV == 7) {
					this.downgradeToVersion7(db);
				}
			}			
		} else {
            Log.d(KremsAlarmSQLiteHelper.class.getName(), "Schema is up to date!");
        }
    }

	/**
	 * Removes the parentPegel view and the granularity table; the aggregated rows stay in pegel.
	 */
	private void downgradeToVersion7(SQLiteDatabase db) {
		this.dropView(db, VIEW_PARENTPEGEL_add4);
		this.dropTable(db, TABLE_PARENTGRANULARITY_add8);
	}
	/**
	 * Undoes upgradeToVersion7. 5→3 has to run before 12→5, otherwise the raw rows just moved
	 * from 12 to 5 would end up at 3.
	 */
	private void downgradeToVersion6(SQLiteDatabase db) {
		String updateSTMT = "";

		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 3 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 5;";
		db.execSQL(updateSTMT);

		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 5 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 12;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 4 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 11;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 2 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 2;";
		db.execSQL(updateSTMT);
		
		updateSTMT = "update " + TABLE_PEGEL + " set " + COLUMN_PEGEL_GRANULARITY_add4 + " = 1 where " + COLUMN_PEGEL_GRANULARITY_add4 + " = 1;";
		db.execSQL(updateSTMT);
	}	
	private void downgradeToVersion5(SQLiteDatabase db) {
	}
	private void downgradeToVersion4(SQLiteDatabase db) {
		clearHierarchy(db);
	}	
	/**
	 * Keeps only rows at granularity 12, the table default, and deletes all aggregated levels.
	 * Rows with a null granularity also stay, because <> never matches null.
	 */
	private void clearHierarchy(SQLiteDatabase db) {
		String clearSTMT = "delete from " + TABLE_PEGEL + " where " + COLUMN_PEGEL_GRANULARITY_add4 + " <> 12";
		db.execSQL(clearSTMT);
	}
	/**
	 * Drops parentPegel, then rebuilds f_pegel, d_datum and d_zeit through downgradeToVersion2 and
	 * upgradeToVersion3, each of which drops them and reruns step 2.
	 */
	private void downgradeToVersion3(SQLiteDatabase db) {
		this.dropView(db, VIEW_PARENTPEGEL_add4);
		downgradeToVersion2(db);
		upgradeToVersion3(db);
	}	
	private void downgradeToVersion2(SQLiteDatabase db) {
		downgradeToVersion1(db);
		upgradeToVersion2(db);
	}
	/**
	 * Drops only what step 2 added; station and pegel keep their rows.
	 */
	private void downgradeToVersion1(SQLiteDatabase db) {
		this.dropView(db, VIEW_FPEGEL_del4);
		this.dropTable(db, TABLE_DATUM);
		this.dropTable(db,TABLE_ZEIT);
	}

	/**
	 * "if exists" makes this a no-op for a missing view, which the rebuild steps rely on.
	 */
	private void dropView(SQLiteDatabase db, String viewName) {
		String dropViewSTMT = "drop view if exists " + viewName + ";\r";
		db.execSQL(dropViewSTMT);
	}
	
	/**
	 * Finds datum_id and zeit_id by text. Characters 1–10 of the timestamp must equal
	 * d_datum.datum, and characters 12–17 plus '00' must equal d_zeit.zeit. For a value laid out
	 * as date, 'T', time, '+0000', a time HH:mm:ss is matched as HH:mm:00. The inner joins drop
	 * readings with no matching date or time row. Granularity is not listed, so copied rows get
	 * the default 12.
	 */
	private void copyDataTablePegel(SQLiteDatabase db, String tableFrom, String tableTo) {
		String copyDataSTMT = "insert into " + tableTo + " ("
				+ "\r" + COLUMN_PEGEL_ID + ", "
				+ "\r" + COLUMN_PEGEL_STATION_ID + ", "
				+ "\r" + COLUMN_PEGEL_WASSERSTAND + ", "
				+ "\r" + COLUMN_PEGEL_TIMESTAMP + ", "
				+ "\r" + COLUMN_PEGEL_DATUM_ID_add4 + ", "
				+ "\r" + COLUMN_PEGEL_ZEIT_ID_add4
				+ "\r)"
				+ "\rSELECT"
				+ "\r" + "p." + COLUMN_PEGEL_ID + ", "
				+ "\r" + "p." + COLUMN_PEGEL_STATION_ID + ", "
				+ "\r" + "p." + COLUMN_PEGEL_WASSERSTAND + ", "
				+ "\r" + "p." + COLUMN_PEGEL_TIMESTAMP + ", "
				+ "\r" + "d." + COLUMN_DATUM_ID + ", "
				+ "\r" + "z." + COLUMN_ZEIT_ID 
				+ "\rFROM " + tableFrom + " p " 
				+ "\r  \t" + " INNER JOIN " + TABLE_DATUM + " d ON d." + COLUMN_DATUM_DATUM + " = substr(p." + COLUMN_PEGEL_TIMESTAMP +",1,10)"
				+ "\r\t" + " INNER JOIN " + TABLE_ZEIT + " z ON z." + COLUMN_ZEIT_ZEIT + " = (substr(p." + COLUMN_PEGEL_TIMESTAMP + ",12,6)||'00')"
				+ "\r"
				;
		db.execSQL(copyDataSTMT);
	}
	
	/**
	 * Copies only the columns both definitions share and keeps the _id values unchanged.
	 */
	private void copyDataTableStation(SQLiteDatabase db, String tableFrom, String tableTo) {
		
		String copyDataSTMT = "insert into " + tableTo + " ("
				+ "\r" + COLUMN_STATION_ID + ", "
				+ "\r" + COLUMN_STATION_STATIONSKENNUNG + ", "
				+ "\r" + COLUMN_STATION_NAME + ", "
				+ "\r" + COLUMN_STATION_GEWAESSER + ", "
				+ "\r" + COLUMN_STATION_DBMSNR + ", "
				+ "\r" + COLUMN_STATION_HZBNR + ", "
				+ "\r" + COLUMN_STATION_LATITUDE + ", "
				+ "\r" + COLUMN_STATION_LONGITUDE + ", "
				+ "\r" + COLUMN_STATION_VORWARN + ", "
				+ "\r" + COLUMN_STATION_WARN + ", "
				+ "\r" + COLUMN_STATION_TIMESTAMP
				+ "\r) "
				+ "\rSELECT"
				+ "\r" + COLUMN_STATION_ID + ", "
				+ "\r" + COLUMN_STATION_STATIONSKENNUNG + ", "
				+ "\r" + COLUMN_STATION_NAME + ", "
				+ "\r" + COLUMN_STATION_GEWAESSER + ", "
				+ "\r" + COLUMN_STATION_DBMSNR + ", "
				+ "\r" + COLUMN_STATION_HZBNR + ", "
				+ "\r" + COLUMN_STATION_LATITUDE + ", "
				+ "\r" + COLUMN_STATION_LONGITUDE + ", "
				+ "\r" + COLUMN_STATION_VORWARN + ", "
				+ "\r" + COLUMN_STATION_WARN + ", "
				+ "\r" + COLUMN_STATION_TIMESTAMP
				+ "\rFROM " + tableFrom
				;
		db.execSQL(copyDataSTMT);
	}
	
	/**
	 * "if exists" makes this a no-op for a missing table, as in the first run of steps 4 and 8.
	 */
	private void dropTable(SQLiteDatabase db, String table) {
		String dropTableSTMT = "drop table if exists " + table + ";";
		db.execSQL(dropTableSTMT);
	}
	private void renameTable(SQLiteDatabase db, String tableFrom, String tableTo) {
		String renameTableSTMT = "alter table " + tableFrom + " RENAME TO " + tableTo;
		db.execSQL(renameTableSTMT);
	}

	/**
	 * datum and zeit are unique text keys, the values that timestamps are joined against. tag,
	 * monat, jahr and stunde are the parts the hierarchy and parentPegel compare.
	 */
	private void createDateTimeTables(SQLiteDatabase db) {
		String create_table_datum_STMT = "create table " + TABLE_DATUM + " ("
				+ "\r" + COLUMN_DATUM_ID + " integer primary key autoincrement, "
				+ "\r" + COLUMN_DATUM_DATUM + " text not null unique,"
				+ "\r" + COLUMN_DATUM_TAG + " integer not null,"
				+ "\r" + COLUMN_DATUM_MONAT + " integer not null,"
				+ "\r" + COLUMN_DATUM_JAHR + " integer not null"
				+ "\r);";
		db.execSQL(create_table_datum_STMT);
		String create_table_zeit_STMT = "create table " + TABLE_ZEIT + " ("
				+ "\r" + COLUMN_ZEIT_ID + " integer primary key autoincrement, "
				+ "\r" + COLUMN_ZEIT_ZEIT + " text not null unique,"
				+ "\r" + COLUMN_ZEIT_STUNDE + " integer not null,"
				+ "\r" + COLUMN_ZEIT_MINUTE + " integer not null"
				+ "\r);";
		db.execSQL(create_table_zeit_STMT);
	}

	/**
	 * Lists pegel rows ordered by timestamp. The left joins keep readings with no matching date or
	 * time row, and because datum and zeit are unique, each reading appears once.
	 */
	private void createViewFPegel(SQLiteDatabase db) {
		String create_view_f_pegel_STMT = "create view " + VIEW_FPEGEL_del4 + " as "
				+ "\r" + "  SELECT"
				+ "\r  \t" + "    p._id as " + COLUMN_FPEGEL_ID_del4
				+ "\r  \t" + "   ,p.station_id as " + COLUMN_FPEGEL_STATION_ID_del4
				+ "\r  \t" + "   ,p.granularity as " + COLUMN_FPEGEL_GRANULARITY_del4
				+ "\r  \t" + "   ,p.wasserstand as " + COLUMN_FPEGEL_WASSERSTAND_del4
				+ "\r  \t" + "   ,p.timestamp as " + COLUMN_FPEGEL_TIMESTAMP_del4
				+ "\r" + "  FROM "
				+ "\r" + "    pegel p"
				+ "\r  \t" + " left join d_datum dd ON dd." + COLUMN_DATUM_DATUM + " = substr(p." + COLUMN_PEGEL_TIMESTAMP + ",1,10)" 
				+ "\r	" + " left join d_zeit dz ON dz." + COLUMN_ZEIT_ZEIT +  " = (substr(p." + COLUMN_PEGEL_TIMESTAMP + ",12,6)||'00')" 
				+ "\r" + "  ORDER BY p." + COLUMN_PEGEL_TIMESTAMP + ";"
				;
		db.execSQL(create_view_f_pegel_STMT);
	}

	/**
	 * granularity defaults to 12 (Calendar.MINUTE), the value that rows inserted without a
	 * granularity get and that clearHierarchy keeps.
	 */
	private void createTablePegel(SQLiteDatabase db) {                     
		String create_table_pegel_STMT = "create table " + TABLE_PEGEL
				+ "("
				+ COLUMN_PEGEL_ID + " integer primary key autoincrement, "
				+ COLUMN_PEGEL_STATION_ID + " integer not null, "
				+ COLUMN_PEGEL_GRANULARITY_add4 + " integer DEFAULT 12, "
				+ COLUMN_PEGEL_WASSERSTAND + " real not null, "
				+ COLUMN_PEGEL_TIMESTAMP + " text not null, "
				+ COLUMN_PEGEL_DATUM_ID_add4 + " integer not null, "
				+ COLUMN_PEGEL_ZEIT_ID_add4 + " integer not null"
				+ ");";                            
		db.execSQL(create_table_pegel_STMT);
	}


	/**
	 * Every column except _id is not null, so an insert must supply all of them.
	 */
	private void createTableStation(SQLiteDatabase db) {                     
		String create_table_station_STMT = "create table " + TABLE_STATION
				+ "("           
				+ COLUMN_STATION_ID + " integer primary key autoincrement, "
				+ COLUMN_STATION_STATIONSKENNUNG + " integer not null,"                                                        
				+ COLUMN_STATION_NAME + " text not null,"
				+ COLUMN_STATION_GEWAESSER + " text not null,"
				+ COLUMN_STATION_DBMSNR + " text not null,"
				+ COLUMN_STATION_HZBNR + " text not null,"
				+ COLUMN_STATION_LATITUDE + " real not null,"
				+ COLUMN_STATION_LONGITUDE + " real not null,"
				+ COLUMN_STATION_VORWARN + " real not null,"
				+ COLUMN_STATION_WARN + " real not null,"
				+ COLUMN_STATION_TIMESTAMP + " text not null"
				+ ");";                            
		db.execSQL(create_table_station_STMT);
	}

}
