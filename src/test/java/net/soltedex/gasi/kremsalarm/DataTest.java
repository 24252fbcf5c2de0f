/*
 * Checks the stored data: reads back through a bound service, upgrades a version-7 database and
 * downgrades to 6, and queries averages at quarter-hour, hour, day and month levels. Each stored
 * reading also feeds hour, day, month, year and granularity-0 parent rows, whose timestamps fall
 * on the start of their period. The expected averages show that a parent averages its child rows,
 * not the raw readings.
 */
package net.soltedex.gasi.kremsalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.soltedex.gasi.kremsalarm.db.DatumZeitDataSource;
import net.soltedex.gasi.kremsalarm.db.KremsAlarmSQLiteHelper;
import net.soltedex.gasi.kremsalarm.db.Pegel;
import net.soltedex.gasi.kremsalarm.db.PegelDataSource;
import net.soltedex.gasi.kremsalarm.db.Station;
import net.soltedex.gasi.kremsalarm.db.StationDataSource;
import net.soltedex.gasi.kremsalarm.tools.Settings.PEGEL_HISTORY_ACCURATNESS;

import org.junit.Test;

public class DataTest extends AppTestBase {

	private static Date at(int year, int month, int day, int hour, int minute) {
		// Takes the month from 1 and converts it to Calendar's zero-based month.
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
	}

	private static void store(PegelDataSource ds, Date t, double level) {
		Pegel p = new Pegel();
		p.setStation_id(1);
		// 12 is Calendar.MINUTE, the finest level, where the raw readings live.
		p.setGranularity(12);
		p.setWasserstand(level);
		p.setTimestamp(t);
		ds.insertPegel(p);
	}

	private static List<Double> levels(List<Pegel> pegels) {
		List<Double> levels = new ArrayList<Double>();
		for (Pegel p : pegels) {
			levels.add(p.getWasserstand());
		}
		return levels;
	}

	@Test
	public void boundClientReadsTheStoredDataBack() {
		// Readings 100, 110 and 120 at 10:00, 10:15 and 10:30 on 10 December.
		feeds.put("/pegel/100_aktuell.json", feed(at(2026, 12, 10, 10, 30), QUARTER_HOUR, 100, 110, 120));
		startService();
		final PegelDownloadService[] bound = new PegelDownloadService[1];
		app.bindService(new Intent(app, PegelDownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((PegelDownloadService.MyBinder) binder).getService();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, 0);
		// The ServiceConnection is called only once the main looper has idled.
		idle();
		PegelDownloadService service = bound[0];
		Date from = at(2026, 12, 10, 0, 0);
		Date to = at(2026, 12, 10, 23, 59);

		assertEquals(120d, service.getCurrentPegel().getWasserstand(), 0);
		// The current reading and the newest history entry must be equal with equal hashes, so the
		// set holds one element.
		assertEquals(1, new HashSet<Pegel>(List.of(service.getCurrentPegel(), service.getPegelHistory(1).get(0))).size());
		assertEquals(List.of(120d, 110d), levels(service.getPegelHistory(2)));
		List<Pegel> high = service.getFPegelHistory(from, to, PEGEL_HISTORY_ACCURATNESS.HIGH);
		// 96 rows, one per quarter hour from 00:00 to 23:59. Row 10 * 4 + 1 = 41 is 10:15, which
		// holds 110.
		assertEquals(96, high.size());
		assertEquals(110d, high.get(10 * 4 + 1).getWasserstand(), 0);
		List<Pegel> medium = service.getFPegelHistory(from, to, PEGEL_HISTORY_ACCURATNESS.MEDIUM);
		// One row per hour; hour 10 averages 100, 110 and 120 to 110.
		assertEquals(24, medium.size());
		assertEquals(110d, medium.get(10).getWasserstand(), 0);
		// One row for the whole day, again averaging to 110.
		assertEquals(List.of(110d), levels(service.getFPegelHistory(from, to, PEGEL_HISTORY_ACCURATNESS.LOW)));
		assertEquals(List.of(100d, 110d, 120d), levels(service.getHierarchicPegelHistory(from, to, 12)));
		// Granularity 11 returns the stored hour row instead of the raw readings of level 12.
		assertEquals(List.of(110d), levels(service.getHierarchicPegelHistory(from, to, 11)));
		assertEquals("Krems", service.getStationByStationskennung(100).getGewaesser());
		assertNull(service.getStationByStationskennung(200));
		assertEquals(at(2026, 12, 10, 10, 0), service.getMinMaxDateFromPegelTable("min"));
		assertEquals(at(2026, 12, 10, 10, 30), service.getMinMaxDateFromPegelTable("max"));
	}

	@Test
	public void version7DatabaseOpensAsVersion8WithReadingsAndRebuiltHierarchy() {
		KremsAlarmSQLiteHelper helper = KremsAlarmSQLiteHelper.getInstance(app);
		// The database directory may not exist yet, and opening the file outside the helper needs
		// it.
		app.getDatabasePath("kremsalarm.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("kremsalarm.db"), null);
		// Running the upgrade from 0 to 7 on a raw database builds the old schema that the
		// version-8 helper must then upgrade.
		helper.onUpgrade(old, 0, 7);
		// Readings are inserted with joins to the date and time tables, so those tables must cover
		// 10 and 11 December first.
		DatumZeitDataSource.updateDateTable(old, at(2026, 12, 10, 0, 0), at(2026, 12, 11, 0, 0), Locale.US);
		old.execSQL("insert into station (stationskennung, name, gewaesser, dbmsnr, hzbnr, latitude, longitude, vorwarn, warn, timestamp)"
				+ " values (100, 'Messstelle 100', 'Krems', '100', '200100', 48.41, 15.6, 250, 350, '2026-12-10T10:00:00+0000')");
		String[][] readings = { { "2026-12-10", "10:00:00", "100" }, { "2026-12-10", "10:30:00", "110" }, { "2026-12-11", "08:15:00", "130" } };
		for (String[] r : readings) {
			// The five bindings are the level, the date and time for the timestamp, then the date
			// and time again for the joins.
			old.execSQL("insert into pegel (station_id, granularity, wasserstand, timestamp, datum_id, zeit_id)"
					+ " select 1, 12, ?, ? || 'T' || ? || '+0000', d._id, z._id from d_datum d, d_zeit z where d.datum = ? and z.zeit = ?",
					new Object[] { r[2], r[0], r[1], r[0], r[1] });
		}
		// Marking the file as version 7 makes the helper's getWritableDatabase run the upgrade to
		// 8.
		old.setVersion(7);
		old.close();

		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(8, db.getVersion());
		Cursor c = db.rawQuery("select granularity, count(*), avg(wasserstand) from pegel group by granularity order by granularity desc", null);
		String rows = "";
		while (c.moveToNext()) {
			rows += c.getInt(0) + ":" + c.getInt(1) + ":" + c.getDouble(2) + " ";
		}
		c.close();
		// Raw readings of 100, 110 and 130 average to 113.33. The two hour rows are 105 and 130,
		// which average to 117.5. The day, month, year and granularity-0 rows repeat 117.5 because
		// each averages the level below it.
		assertEquals("12:3:113.33333333333333 11:2:117.5 5:2:117.5 2:1:117.5 1:1:117.5 0:1:117.5 ", rows);

		StationDataSource stations = new StationDataSource(app);
		stations.open();
		Station krems = stations.getStationByStationskennung(100);
		krems.setName("Messstelle Krems");
		// insertUpdate on an existing station updates it, so renaming does not add a third
		// station.
		stations.insertUpdate(krems);
		Station other = new Station(0, 200, "Messstelle 200", "Kamp", "200", "200200", 48.5, 15.7, 200, 300, "cm", new Date());
		long otherId = stations.insertUpdate(other).getId();
		assertEquals(2, stations.getAllStations().size());
		assertEquals("Messstelle Krems", stations.getStationByID(krems.getId()).getName());
		assertEquals(1, new HashSet<Station>(List.of(krems, stations.getStationByID(krems.getId()))).size());
		stations.deleteStation(otherId);
		assertNull(stations.getStationByID(otherId));
		assertEquals(1, stations.getAllStations().size());
	}

	@Test
	public void downgradeTo6RenumbersTheGranularities() {
		PegelDataSource ds = new PegelDataSource(app);
		ds.open();
		store(ds, at(2026, 11, 15, 10, 0), 100);
		store(ds, at(2026, 11, 15, 14, 15), 120);
		SQLiteDatabase db = KremsAlarmSQLiteHelper.getInstance(app).getWritableDatabase();
		// Each 8 level maps to a 6 level: 12 to 5, 11 to 4, 5 to 3, and 2, 1 and 0 stay as they
		// are. Two readings give two minute rows and two hour rows, while the day, month, year and
		// level-0 rows are shared.
		KremsAlarmSQLiteHelper.getInstance(app).onDowngrade(db, 8, 6);
		assertEquals("5:2 4:2 3:1 2:1 1:1 0:1", DatabaseUtils.stringForQuery(db, "select group_concat(g, ' ') from"
				+ " (select granularity || ':' || count(*) as g from pegel group by granularity order by granularity desc)", null));
	}

	@Test
	public void fHistoryGroupsByMonthDayHourOrNothing() {
		PegelDataSource ds = new PegelDataSource(app);
		ds.open();
		store(ds, at(2026, 11, 10, 12, 0), 100);
		store(ds, at(2026, 11, 11, 12, 0), 200);
		Date from = at(2026, 11, 10, 0, 0);
		Date to = at(2026, 11, 11, 0, 0);

		// The first flag alone gives one row averaging 100 and 200, stamped with from.
		List<Pegel> month = ds.getFPegelHistory(from, to, true, false, false, false);
		assertEquals(List.of(150d), levels(month));
		assertEquals(from, month.get(0).getTimestamp());
		// The 200 at noon on 11 November is included although to is midnight, so the upper bound
		// covers its whole day.
		assertEquals(List.of(100d, 200d), levels(ds.getFPegelHistory(from, to, true, true, false, false)));
		List<Pegel> hours = ds.getFPegelHistory(from, to, false, false, true, false);
		assertEquals(24, hours.size());
		// Both noon readings fall into hour 12, which averages to 150.
		assertEquals(150d, hours.get(12).getWasserstand(), 0);
		assertEquals(List.of(150d), levels(ds.getFPegelHistory(from, to, false, false, false, false)));
	}

	@Test
	public void readingsOfEarlierDaysLandOnTheirOwnDay() {
		PegelDataSource ds = new PegelDataSource(app);
		ds.open();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 14);
		day.set(Calendar.MINUTE, 15);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// yesterday and dayBefore are both at 14:15, one and two days back. The 10:00 stamp set
		// after them lands on dayBefore's date.
		day.add(Calendar.DATE, -1);
		Date yesterday = day.getTime();
		day.add(Calendar.DATE, -1);
		Date dayBefore = day.getTime();
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);

		store(ds, dayBefore, 110);
		store(ds, yesterday, 120);
		store(ds, day.getTime(), 120);

		day.add(Calendar.DATE, -1);
		// Day rows come oldest first: dayBefore averages 110 and 120 to 115, and yesterday is 120.
		List<Pegel> days = ds.getHierarchicFPegelHistory(day.getTime(), new Date(), 5);
		assertEquals(List.of(115d, 120d), levels(days));
	}

	@Test
	public void parentRowsStartAtTheirDayMonthAndYear() {
		PegelDataSource ds = new PegelDataSource(app);
		ds.open();
		store(ds, at(2026, 11, 15, 10, 0), 100);
		store(ds, at(2026, 11, 15, 14, 15), 120);

		Date from = at(2026, 1, 1, 0, 0);
		Date to = at(2026, 12, 31, 0, 0);
		List<Pegel> hours = ds.getHierarchicFPegelHistory(from, to, 11);
		assertEquals(at(2026, 11, 15, 10, 0), hours.get(0).getTimestamp());
		// Hour rows start on the full hour, so the 14:15 reading falls in the 14:00 row.
		assertEquals(at(2026, 11, 15, 14, 0), hours.get(1).getTimestamp());
		assertEquals(at(2026, 11, 15, 0, 0), ds.getHierarchicFPegelHistory(from, to, 5).get(0).getTimestamp());
		assertEquals(at(2026, 11, 1, 0, 0), ds.getHierarchicFPegelHistory(from, to, 2).get(0).getTimestamp());
		assertEquals(at(2026, 1, 1, 0, 0), ds.getHierarchicFPegelHistory(from, to, 1).get(0).getTimestamp());
		// The day row averages 100 and 120 to 110.
		assertEquals(List.of(110d), levels(ds.getHierarchicFPegelHistory(from, to, 5)));
	}
}
