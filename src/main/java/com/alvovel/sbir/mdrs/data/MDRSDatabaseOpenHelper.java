/*
 * Opens the local SQLite store for gauge, event, personnel and sensor-data records, and migrates
 * older schemas up to version 18. A new file gets the eleven model tables through Persister, then
 * views and the gauge-history trigger. An upgrade first drops every trigger and view. It then
 * falls through the switch from the stored version, running the version 17 statements and then the
 * version 18 script, and rebuilds views and triggers at the end. A downgrade alters no tables and
 * only rebuilds views and triggers. Enum adapters are registered once when the class loads, and
 * foreign keys are switched on each time a writable connection opens.
 */
package com.alvovel.sbir.mdrs.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alvovel.sbir.database.EntityMapper;
import com.alvovel.sbir.database.Persister;
import com.alvovel.sbir.mdrs.data.model.AccelData;
import com.alvovel.sbir.mdrs.data.model.Event;
import com.alvovel.sbir.mdrs.data.model.EventGroup;
import com.alvovel.sbir.mdrs.data.model.EventGroupAffiliation;
import com.alvovel.sbir.mdrs.data.model.EventNote;
import com.alvovel.sbir.mdrs.data.model.Gauge;
import com.alvovel.sbir.mdrs.data.model.GaugeHistory;
import com.alvovel.sbir.mdrs.data.model.GaugeNote;
import com.alvovel.sbir.mdrs.data.model.Personnel;
import com.alvovel.sbir.mdrs.data.model.PersonnelNote;
import com.alvovel.sbir.mdrs.data.model.PressureData;
import com.alvovel.sbir.mdrs.data.type.DeviceMode;
import com.alvovel.sbir.mdrs.data.type.DeviceMountLocations;
import com.alvovel.sbir.mdrs.data.type.DeviceState;
import com.alvovel.sbir.mdrs.data.type.EventCode;
import com.alvovel.sbir.mdrs.data.type.SeverityLevel;
import com.alvovel.sbir.mdrs.data.type.WirelessState;

import java.util.StringTokenizer;

/**
 * Package-private, so only code in this package can open the database through it. The NAME and
 * VERSION passed to the superclass decide whether onCreate, onUpgrade or onDowngrade runs when the
 * file is first opened.
 */
@SuppressWarnings("unused")
class MDRSDatabaseOpenHelper extends SQLiteOpenHelper {

	static {
		// Runs once, when the class is loaded and before any constructor. Every adapter is
		// therefore registered before onCreate passes model classes to Persister. Each call pairs
		// a type class with its own nested Mapper.
		EntityMapper.registerAdapter(DeviceMode.class, new DeviceMode.Mapper());
		EntityMapper.registerAdapter(DeviceMountLocations.class, new DeviceMountLocations.Mapper());
		EntityMapper.registerAdapter(DeviceState.class, new DeviceState.Mapper());
		EntityMapper.registerAdapter(EventCode.class, new EventCode.Mapper());
		EntityMapper.registerAdapter(SeverityLevel.class, new SeverityLevel.Mapper());
		EntityMapper.registerAdapter(WirelessState.class, new WirelessState.Mapper());
	}

	/**
	 * File name of the database given to the superclass. It is package-visible so other classes
	 * here can refer to the same file.
	 */
	static final String NAME = "mdrs_data";
	/**
	 * Version stored in the database file and compared on open. A stored 0 leads to onCreate, a
	 * lower value to onUpgrade and a higher value to onDowngrade. It equals the last case label in
	 * onUpgrade, so raising it calls for a matching new case at the end of that switch before an
	 * old file can reach the new schema.
	 */
	private static final int VERSION = 18;

	/**
	 * Passes a null CursorFactory, so the platform's default cursors are used. The superclass
	 * opens the file lazily, on the first getReadableDatabase or getWritableDatabase call, not
	 * here.
	 */
	MDRSDatabaseOpenHelper(Context context) {
		super(context, MDRSDatabaseOpenHelper.NAME, null, VERSION);
	}

	/**
	 * Adds the single trigger that snapshots a gauge row into gauge_history whenever its
	 * last_sync_time changes. Updates that leave last_sync_time unchanged add nothing. CREATE
	 * TRIGGER here has no IF NOT EXISTS, so this throws if copy_gauge_after_update already exists.
	 * Both onUpgrade and onDowngrade drop triggers before calling it for that reason.
	 */
	private void createTriggers(final SQLiteDatabase db) {
		Log.i("Upgrader", "Creating Triggers");

		// The insert stores OLD values, so history keeps the row as it was before the sync. OLD.ID
		// goes into gauge_ID and the history row's own ID is left for SQLite to assign. The column
		// list and the OLD list must stay aligned column for column, and both tables need these
		// exact column names. Example: a sync moving last_sync_time from 100 to 200 adds one
		// history row with last_sync_time 100.
		String query = "CREATE TRIGGER " + "copy_gauge_after_update\n" +
			"AFTER UPDATE\n" +
			"ON gauge\n" +
			"FOR EACH ROW WHEN OLD.last_sync_time <> NEW.last_sync_time\n" +
			"BEGIN\n" +
			"	INSERT INTO gauge_history (gauge_ID, personnel_ID, device_UID, UID_revision_code, \n" +
			"	serial_number, mount_location, firmware_version, ICD_revision_code, time_in_hibernate, \n" +
			"	time_in_monitor, time_in_standby, time_in_usb, B3var100, B3var101, nominal_capacity, \n" +
			"	permLog_revCode, activation_time, device_mode, last_sync_time, unit_name, user_name, \n" +
			"	wireless_state, summary_threshold, moderate_threshold, severe_threshold, \n" +
			"	acceleration_threshold, memory_used, device_state, total_number_of_events_recorded, \n" +
			"	event_sync, battery_level, battery_life, self_test_word, highest_severity_event, \n" +
			"	num_button_presses, events_missing_flag) \n" +
			"	VALUES (OLD.ID, OLD.personnel_ID, OLD.device_UID, OLD.UID_revision_code, \n" +
			"	OLD.serial_number, OLD.mount_location, OLD.firmware_version, OLD.ICD_revision_code, OLD.time_in_hibernate, \n" +
			"	OLD.time_in_monitor, OLD.time_in_standby, OLD.time_in_usb, OLD.B3var100, OLD.B3var101, OLD.nominal_capacity, \n" +
			"	OLD.permLog_revCode, OLD.activation_time, OLD.device_mode, OLD.last_sync_time, OLD.unit_name, OLD.user_name, \n" +
			"	OLD.wireless_state, OLD.summary_threshold, OLD.moderate_threshold, OLD.severe_threshold, \n" +
			"	OLD.acceleration_threshold, OLD.memory_used, OLD.device_state, OLD.total_number_of_events_recorded, \n" +
			"	OLD.event_sync, OLD.battery_level, OLD.battery_life, OLD.self_test_word, OLD.highest_severity_event, \n" +
			"	OLD.num_button_presses, OLD.events_missing_flag);\n" +
			"END;";

		// The whole trigger text goes to execSQL as one statement, so the semicolons inside
		// BEGIN...END stay part of the trigger body.
		db.execSQL(query);
	}

	/**
	 * Only writes a log line and runs no SQL, so none of the callers leave any view behind from
	 * this step.
	 */
	private void createViews(final SQLiteDatabase db) {
		Log.i("Upgrader", "Creating Views");
	}

	/**
	 * Drops every trigger listed in sqlite_master, whatever table it belongs to, not only the one
	 * createTriggers adds. IF EXISTS keeps a name that is already gone from raising an error.
	 */
	private void dropTriggers(final SQLiteDatabase db) {
		Log.i("Upgrader", "Dropping Triggers");

		// The null argument is correct because the query has no ? placeholders. Column 0, the only
		// one selected, holds the trigger name.
		Cursor cur = db.rawQuery("SELECT name from sqlite_master WHERE type = 'trigger';", null);

		while (cur.moveToNext()) {
			db.execSQL("DROP TRIGGER IF EXISTS " + cur.getString(0) + ";");
		}
		cur.close();
	}

	/**
	 * Follows the same pattern as dropTriggers, but for views, so afterwards no view of any name
	 * remains in the file.
	 */
	private void dropViews(final SQLiteDatabase db) {
		Log.i("Upgrader", "Dropping Views");
		
		Cursor cur = db.rawQuery("SELECT name from sqlite_master WHERE type = 'view';", null);

		while (cur.moveToNext()) {
			db.execSQL("DROP VIEW IF EXISTS " + cur.getString(0) + ";");
		}
		cur.close();
	}

	/**
	 * Configure the database connection.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// Only defers to the superclass. The helper calls onConfigure before onCreate, onUpgrade
		// or onDowngrade, so any connection setting added here would also be in force during
		// schema changes, unlike the foreign-key setting made in onOpen.
		super.onConfigure(db);
	}

	/**
	 * Called only for a file whose stored version is 0. It runs inside the helper's transaction,
	 * so a failure leaves no partial schema and the stored version stays at 0, and creation is
	 * tried again on the next open.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// One Persister over this db serves every createTable call. New installs get their tables
		// from the model classes, while upgraded files get them from the hand-written SQL in
		// onUpgrade, so both paths must produce the same columns for the app to see the same
		// schema either way.
		Persister persister = new Persister(db);

		persister.createTable(AccelData.class);
		persister.createTable(Event.class);
		persister.createTable(EventGroup.class);
		persister.createTable(EventGroupAffiliation.class);
		persister.createTable(EventNote.class);
		persister.createTable(Gauge.class);
		persister.createTable(GaugeHistory.class);
		persister.createTable(GaugeNote.class);
		persister.createTable(Personnel.class);
		persister.createTable(PersonnelNote.class);
		persister.createTable(PressureData.class);

		createViews(db);
		// Must follow the createTable calls, because CREATE TRIGGER ... ON gauge fails when the
		// gauge table does not exist yet.
		createTriggers(db);
	}

	/**
	 * Called when the stored version is above VERSION, inside the helper's transaction, after
	 * which the helper writes VERSION as the stored version. No table is touched, so data written
	 * by the newer schema stays as it is. Overriding this replaces the superclass default, which
	 * throws on any downgrade.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first lets createTriggers add copy_gauge_after_update again without a
		// duplicate-name error.
		dropTriggers(db);
		dropViews(db);
		createViews(db);
		createTriggers(db);
	}

	/**
	 * Runs on every open, after any onCreate, onUpgrade or onDowngrade, so migration statements
	 * run before foreign keys are switched on here. Foreign-key enforcement is a per-connection
	 * SQLite setting that is off by default, so it has to be set on each open. Read-only
	 * connections are left at the default.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		if (!db.isReadOnly()) {
			db.setForeignKeyConstraintsEnabled(true);
		}
	}

	/**
	 * Runs inside the helper's transaction when the stored version is below VERSION, so oldVersion
	 * is between 1 and 17 here. If this method throws, the transaction rolls back and the stored
	 * version stays the same, and the next open tries the whole upgrade again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("Upgrader", "Upgrading DB ...");

		// Drop triggers and views, they will be added back after upgrade

		dropTriggers(db);
		// Views must be gone before the version 18 script runs, because its CREATE VIEW statements
		// lack IF NOT EXISTS and would fail on a leftover view of the same name. Triggers are
		// dropped so that createTriggers at the end does not meet an existing
		// copy_gauge_after_update.
		dropViews(db);

		//Fall through is intentional in the switch. Lower version upgrades should, in order,
		//go to each subsequent step in chronological order until they become current.
		//Do not insert break until the end.
		switch (oldVersion) {
		// Any stored version from 1 to 17 enters the switch here and runs both steps. An
		// oldVersion without a label skips straight to the rebuild after the switch.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			Log.i("Upgrader", "Upgrading to 17");

			// Runs each version 17 statement separately. A statement that throws is skipped and
			// the loop goes on, so the remaining statements and step 18 still run after it.
			for (int i = 0; i < Queries.STATEMENTS_17.length; i++) {
				try {
					db.execSQL(Queries.STATEMENTS_17[i]);
				} catch (Exception e) {
					e.getMessage();
				}
			}
		// Reached only by falling through from 1–17, since onUpgrade never receives an oldVersion
		// equal to VERSION. The script has five stages. It creates three helper views, builds the
		// new tables and copies rows into them, and drops the helper views. It then drops the
		// deprecated and original tables. Last, it renames the new_ tables to their final names.
		case 18:
			// Order inside the script matters. The views come first because the personnel insert
			// and count read them. The new_ tables are built next to the old ones because the old
			// ones are still the copy sources until the drops near the end.
			// event_group_affiliation joins new_event_group because the rename to event_group
			// happens later. gauge, gauge_history and gauge_note are built under their final names
			// because their sources are unit, device, unit_summary and unit_note. personnel is
			// dropped and rebuilt from assignment, keeping only assignments that have at least one
			// unit row.
			Log.i("Upgrader", "Upgrading to 18");

			// Gauge rows come from unit_summary joined to unit and device. Rows with is_active = 1
			// go to gauge and rows with is_active = 0 go to gauge_history. The serial number is
			// stored as hex text. Mount letters H, C, S and A become 0 to 3 and any other value
			// becomes 4. substr with start 0 keeps at most the first eight characters of the
			// firmware version. A NULL B3var101 becomes 315, a NULL permLog_revCode becomes 0, and
			// unit_summary's date_created becomes last_sync_time.
			try {
				// StringTokenizer splits this text at every ';', and each piece is run as one
				// statement because execSQL takes one statement at a time. A semicolon may
				// therefore appear only at the end of a statement. One inside a string literal, an
				// SQL comment or a trigger body would cut that statement in two. The text ends
				// with ';', so no trailing empty piece is produced. SQL comments lying between
				// statements end at a newline and stay harmless at the head of the next piece.
				StringTokenizer tokens = new StringTokenizer(
						"--add views needed to support upgrade\n" +
						"CREATE VIEW latest_unit_summary_by_unit AS SELECT *, MAX(date_created) FROM unit_summary GROUP BY unit_ID;\n" +
						"CREATE VIEW highest_severity_by_assignment AS SELECT unit.assignment_ID, MAX(highest_event_severity) AS highest_event_severity FROM unit LEFT JOIN latest_unit_summary_by_unit ON (latest_unit_summary_by_unit.unit_ID = unit.ID) GROUP BY unit.assignment_ID;\n" +
						"CREATE VIEW event_group_summary AS SELECT event_group.ID AS event_group_ID, event_type, peak_pressure, total_impulse, peak_acceleration, assignment_ID, user_name, unit_name, is_active, event_time, priority_flag FROM event_group LEFT JOIN (SELECT event_group_ID, event_type, MAX(peak_pressure) AS peak_pressure, MAX(total_impulse) as total_impulse, MAX(peak_acceleration) AS peak_acceleration FROM event WHERE NIE = 0 GROUP BY event.event_group_ID) AS highest_severity_event ON (highest_severity_event.event_group_ID = event_group.ID) JOIN (SELECT event_group_ID, assignment_ID, user_name, unit_name, assignment.is_active AS is_active, AVG(event_time) AS event_time FROM event JOIN unit ON (event.unit_ID = unit.ID) JOIN assignment ON (unit.assignment_ID = assignment.ID) GROUP BY event.event_group_ID) AS average_time ON (average_time.event_group_ID = event_group.ID);\n" +
						"\n--alter  tables to fit new model\n" +
						"\nDROP TABLE IF EXISTS personnel;" +
						"\nCREATE TABLE personnel\n(" +
						"\n	ID								INTEGER,\n" +
						"	edi_pi							TEXT NOT NULL,\n" +
						"	is_right_shoulder					INTEGER NOT NULL,\n" +
						"	number_of_event_groups			INTEGER NOT NULL,\n" +
						"	highest_severity_event			INTEGER NOT NULL,\n" +
						"	PRIMARY KEY(ID)\n" +
						");\n" +
						"\nINSERT INTO personnel (" +
						"\n	ID," +
						"\n	edi_pi," +
						"\n	is_right_shoulder," +
						"\n	number_of_event_groups," +
						"\n	highest_severity_event" +
						"\n) SELECT\n" +
						"	a.ID,\n" +
						"	identifier,\n" +
						"	is_right_shoulder,\n" +
						"	0,\n" +
						"	hse.highest_event_severity\n" +
						"FROM assignment as a \n" +
						"JOIN highest_severity_by_assignment as hse ON (a.id = hse.assignment_id);\n" +
						"\nupdate personnel \n" +
						"SET number_of_event_groups = (select count(assignment_id) from event_group_summary as esg where (personnel.id = esg.assignment_id));\n" +
						"\nDROP TABLE IF EXISTS new_accel_data;" +
						"\nCREATE TABLE new_accel_data " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	fast_sample_rate							INTEGER NOT NULL, " +
						"\n	slow_sample_rate							INTEGER NOT NULL, " +
						"\n	fast_pre_event_samples			INTEGER NOT NULL,\n" +
						"	fast_num_samples					INTEGER NOT NULL,\n" +
						"	slow_num_samples					INTEGER NOT NULL,\n" +
						"	x_accel							BLOB NOT NULL,\n" +
						"	y_accel							BLOB NOT NULL,\n" +
						"	z_accel							BLOB NOT NULL,\n" +
						"	m_accel							BLOB NOT NULL,\n" +
						"	PRIMARY KEY(ID)\n" +
						");\n" +
						"\n-- populate new_accel_data from orig\n" +
						"\nINSERT INTO new_accel_data (" +
						"\n	ID, " +
						"\n	fast_sample_rate, " +
						"\n	slow_sample_rate, " +
						"\n	fast_pre_event_samples," +
						"\n	fast_num_samples," +
						"\n	slow_num_samples," +
						"\n	x_accel," +
						"\n	y_accel," +
						"\n	z_accel," +
						"\n	m_accel" +
						"\n\n" +
						") SELECT" +
						"\n	ID, " +
						"\n	fast_sample_rate, " +
						"\n	slow_sample_rate, " +
						"\n	fast_pre_event_samples," +
						"\n	fast_num_samples," +
						"\n	slow_num_samples," +
						"\n	x_accel," +
						"\n	y_accel," +
						"\n	z_accel," +
						"\n	m_accel" +
						"\n\nFROM accel_data;\n" +
						"\n\nDROP TABLE IF EXISTS new_pressure_data;" +
						"\nCREATE TABLE new_pressure_data " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	event_ref_level						INTEGER NOT NULL, " +
						"\n	sample_rate							INTEGER NOT NULL, " +
						"\n	pre_event_samples			INTEGER NOT NULL,\n" +
						"	num_samples					INTEGER NOT NULL,\n" +
						"	data_raw							BLOB NOT NULL,\n" +
						"	PRIMARY KEY(ID)\n" +
						");\n" +
						"\n\nINSERT INTO new_pressure_data (" +
						"\n	ID, " +
						"\n	event_ref_level, " +
						"\n	sample_rate, " +
						"\n	pre_event_samples," +
						"\n	num_samples," +
						"\n	data_raw" +
						"\n) SELECT " +
						"\n	pd.ID, " +
						"\n	CASE WHEN e.pressure_ref_level IS NULL THEN 999 ELSE e.pressure_ref_level END prl,\n" +
						"	sample_rate, " +
						"\n	pre_event_samples," +
						"\n	num_samples," +
						"\n	data_raw\n" +
						"FROM pressure_data AS pd \n" +
						"JOIN event AS e ON e.pressure_data_id = (" +
						"\n	SELECT pressure_data_id FROM event WHERE pressure_data_id = pd.id" +
						"\n	ORDER BY pressure_data_id ASC" +
						"\n	LIMIT 1) ;\n" +
						"\nDROP TABLE IF EXISTS new_event_group;\n" +
						"\nCREATE TABLE new_event_group " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	personnel_ID						INTEGER NOT NULL, " +
						"\n	highest_severity_event			INTEGER NOT NULL, " +
						"\n	max_peak_overpressure					INTEGER NOT NULL,\n" +
						"	max_total_positive_impulse			INTEGER NOT NULL,\n" +
						"	max_peak_acceleration					INTEGER NOT NULL,\n" +
						"	user_name						TEXT,\n" +
						"	unit_name						TEXT,\n" +
						"	average_event_time					INTEGER NOT NULL,\n" +
						"	number_of_events					INTEGER NOT NULL,\n" +
						"	priority_flag					INTEGER NOT NULL,\n" +
						"	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(personnel_ID) REFERENCES personnel(ID)\n" +
						");\n" +
						"\nINSERT INTO new_event_group (" +
						"\n	ID, " +
						"\n	personnel_ID, " +
						"\n	highest_severity_event, " +
						"\n	max_peak_overpressure," +
						"\n	max_total_positive_impulse," +
						"\n	max_peak_acceleration," +
						"\n	user_name," +
						"\n	unit_name," +
						"\n	average_event_time," +
						"\n	number_of_events," +
						"\n	priority_flag" +
						"\n) SELECT " +
						"\n	ID, " +
						"\n	assignment_ID, " +
						"\n	--highest_severity_event,  -- TODO from enum\n" +
						"	CASE WHEN highest_severity_event  & 8 THEN 3\n" +
						"	WHEN highest_severity_event  & 4 THEN 2\n" +
						"	WHEN highest_severity_event  & 2 THEN 1\n" +
						"	ELSE 0 END highest_severity_event," +
						"\n	peak_pressure," +
						"\n	total_impulse," +
						"\n	peak_acceleration," +
						"\n	user_name," +
						"\n	unit_name," +
						"\n	event_time," +
						"\n	number_of_events," +
						"\n	priority_flag\n" +
						"FROM event_group \n" +
						"LEFT JOIN ( SELECT event_group_ID, \n" +
						"MAX(event_type) AS event_type, \n" +
						"MAX(peak_pressure) AS peak_pressure, \n" +
						"MAX(total_impulse) AS total_impulse, \n" +
						"MAX(peak_acceleration) AS peak_acceleration,\n" +
						"MAX(event_type) AS highest_severity_event\n" +
						"FROM event WHERE NIE = 0 \n" +
						"GROUP BY event.event_group_ID ) AS highest_severity_event ON (highest_severity_event.event_group_ID = event_group.ID) \n" +
						"JOIN ( SELECT event_group_ID, assignment_ID, user_name, unit_name, ROUND(AVG(event_time), 0) AS event_time,COUNT(event_group_id) as number_of_events \n" +
						"	FROM event \n" +
						"	JOIN unit ON (event.unit_ID = unit.ID) \n" +
						"	WHERE NIE = 0 \n" +
						"	GROUP BY event.event_group_ID ) \n" +
						"	AS average_time ON (average_time.event_group_ID = event_group.ID)\n" +
						";\n" +
						"\nDROP TABLE IF EXISTS new_event;" +
						"\nCREATE TABLE new_event " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	gauge_ID							INTEGER NOT NULL, " +
						"\n	event_group_ID					INTEGER NOT NULL, " +
						"\n	gauge_event_ID					INTEGER NOT NULL,\n" +
						"	time								INTEGER NOT NULL,\n" +
						"	event_code						INTEGER NOT NULL,\n" +
						"	peak_overpressure					INTEGER NOT NULL,\n" +
						"	peak_acceleration					INTEGER NOT NULL,\n" +
						"	total_positive_impulse			INTEGER NOT NULL,\n" +
						"	raw_data_exists_flag				INTEGER NOT NULL,\n" +
						"	pressure_baseline					INTEGER NOT NULL,\n" +
						"	false_event_ignore_count			INTEGER NOT NULL,\n" +
						"	accel_data_ID					INTEGER,\n" +
						"	pressure_data_ID					INTEGER,\n" +
						"	temperature						INTEGER,\n" +
						"	vdd								INTEGER,\n" +
						"	vbias_raw							INTEGER,\n" +
						"	vexcite_raw						INTEGER,\n" +
						"	bpressure_error					INTEGER,\n" +
						"	baccel_error						INTEGER,\n" +
						"	NIE								INTEGER NOT NULL,\n" +
						"	NIE_change_date					INTEGER,\n" +
						"	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(gauge_ID) REFERENCES gauge(ID),\n" +
						"	FOREIGN KEY(event_group_ID) REFERENCES event_group(ID),\n" +
						"	FOREIGN KEY(accel_data_ID) REFERENCES accel_data(ID),\n" +
						"	FOREIGN KEY(pressure_data_ID) REFERENCES pressure_data(ID)\n" +
						");\n" +
						"\n-- populate new_event from orig\n" +
						"\nINSERT INTO new_event (" +
						"\n	ID, " +
						"\n	gauge_ID, " +
						"\n	event_group_ID, " +
						"\n	gauge_event_ID," +
						"\n	time," +
						"\n	event_code," +
						"\n	peak_overpressure," +
						"\n	peak_acceleration," +
						"\n	total_positive_impulse," +
						"\n	raw_data_exists_flag," +
						"\n	pressure_baseline," +
						"\n	false_event_ignore_count," +
						"\n	accel_data_ID," +
						"\n	pressure_data_ID," +
						"\n	temperature," +
						"\n	vdd," +
						"\n	vbias_raw," +
						"\n	vexcite_raw," +
						"\n	bpressure_error," +
						"\n	baccel_error," +
						"\n	NIE," +
						"\n	NIE_change_date" +
						"\n\n) SELECT" +
						"\n	ID, " +
						"\n	unit_ID, " +
						"\n	event_group_ID, " +
						"\n	event_number," +
						"\n	event_time," +
						"\n	event_type," +
						"\n	peak_pressure," +
						"\n	peak_acceleration," +
						"\n	total_impulse," +
						"\n	raw_data_exists," +
						"\n	baseline_pressure," +
						"\n	false_event_ignore_counts," +
						"\n	accel_data_ID," +
						"\n	pressure_data_ID," +
						"\n	temperature," +
						"\n	vdd," +
						"\n	vbias_raw," +
						"\n	vexcite_raw," +
						"\n	bpressure_error," +
						"\n	baccel_error," +
						"\n	NIE," +
						"\n	NIE_change_date" +
						"\n\n" +
						"FROM event;\t\t\n" +
						"\nDROP TABLE IF EXISTS new_event_note;" +
						"\nCREATE TABLE new_event_note " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	event_group_ID					INTEGER NOT NULL, " +
						"\n	note_text							TEXT NOT NULL, " +
						"\n	originator						TEXT NOT NULL, " +
						"\n	date_created						INTEGER NOT NULL, " +
						"\n	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(event_group_ID) REFERENCES event_group(ID)\n" +
						");\n" +
						"\nupdate new_event SET temperature = NULL, vdd = NULL, vbias_raw = NULL, vexcite_raw = NULL, bpressure_error = NULL, baccel_error = NULL where pressure_data_ID IS NULL;" +
						"\nINSERT INTO new_event_note (" +
						"\n	ID, " +
						"\n	event_group_ID, " +
						"\n	note_text, " +
						"\n	originator, " +
						"\n	date_created " +
						"\n) SELECT" +
						"\n	ID, " +
						"\n	event_group_ID, " +
						"\n	note_text, " +
						"\n	originator, " +
						"\n	date_created " +
						"\nFROM event_note;\n" +
						"\nDROP TABLE IF EXISTS gauge;\n" +
						"\nCREATE TABLE gauge\n(\n" +
						"	ID								INTEGER,\n" +
						"	personnel_ID						INTEGER,\n" +
						"	device_UID						TEXT NOT NULL,\n" +
						"	UID_revision_code					INTEGER NOT NULL,\n" +
						"	serial_number						TEXT NOT NULL,\n" +
						"	mount_location					INTEGER NOT NULL,\n" +
						"	firmware_version					TEXT NOT NULL,\n" +
						"	ICD_revision_code					INTEGER NOT NULL,\n" +
						"	time_in_hibernate					INTEGER NOT NULL,\n" +
						"	time_in_monitor					INTEGER NOT NULL,\n" +
						"	time_in_standby					INTEGER NOT NULL,\n" +
						"	time_in_usb						INTEGER NOT NULL,\n" +
						"	B3var100							INTEGER NOT NULL,\n" +
						"	B3var101							INTEGER NOT NULL,\n" +
						"	nominal_capacity					INTEGER NOT NULL,\n" +
						"	permLog_revCode					INTEGER NOT NULL,\n" +
						"	activation_time					INTEGER,\n" +
						"	device_mode						INTEGER NOT NULL,\n" +
						"	last_sync_time					INTEGER NOT NULL,\n" +
						"	unit_name							TEXT,\n" +
						"	user_name							TEXT,\n" +
						"	wireless_state					INTEGER NOT NULL,\n" +
						"	summary_threshold					INTEGER NOT NULL,\n" +
						"	moderate_threshold				INTEGER NOT NULL,\n" +
						"	severe_threshold					INTEGER NOT NULL,\n" +
						"	acceleration_threshold			INTEGER NOT NULL,\n" +
						"	memory_used						INTEGER NOT NULL,\n" +
						"	device_state						INTEGER NOT NULL,\n" +
						"	total_number_of_events_recorded	INTEGER NOT NULL,\n" +
						"	event_sync						INTEGER NOT NULL,\n" +
						"	battery_level						INTEGER NOT NULL,\n" +
						"	battery_life						INTEGER,\n" +
						"	self_test_word					INTEGER NOT NULL,\n" +
						"	highest_severity_event			INTEGER NOT NULL,\n" +
						"	num_button_presses				INTEGER NOT NULL,\n" +
						"	events_missing_flag				INTEGER NOT NULL,\n" +
						"	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(personnel_ID) REFERENCES personnel(ID)\n" +
						");" +
						"\nCREATE INDEX IX_serial_number ON gauge (serial_number);" +
						"\n\nINSERT INTO gauge (\n" +
						"	ID,\n" +
						"	personnel_ID,\n" +
						"	device_UID,\n" +
						"	UID_revision_code,\n" +
						"	serial_number,\n" +
						"	mount_location,\n" +
						"	firmware_version,\n" +
						"	ICD_revision_code,\n" +
						"	time_in_hibernate,\n" +
						"	time_in_monitor,\n" +
						"	time_in_standby,\n" +
						"	time_in_usb,\n" +
						"	B3var100,\n" +
						"	B3var101,\n" +
						"	nominal_capacity,\n" +
						"	permLog_revCode,\n" +
						"	activation_time,\n" +
						"	device_mode,\n" +
						"	last_sync_time,\n" +
						"	unit_name,\n" +
						"	user_name,\n" +
						"	wireless_state,\n" +
						"	summary_threshold,\n" +
						"	moderate_threshold,\n" +
						"	severe_threshold,\n" +
						"	acceleration_threshold,\n" +
						"	memory_used,\n" +
						"	device_state,\n" +
						"	total_number_of_events_recorded,\n" +
						"	event_sync,\n" +
						"	battery_level,\n" +
						"	battery_life,\n" +
						"	self_test_word,\n" +
						"	highest_severity_event,\n" +
						"	num_button_presses,\n" +
						"	events_missing_flag\n" +
						") SELECT\n" +
						"	u.ID,\n" +
						"	u.assignment_ID,\n" +
						"	d.UID,\n" +
						"	d.UID_rev_code,\n" +
						"	hex(d.serial_number),\n" +
						"	CASE\n" +
						"	 WHEN d.mount_location = 'H' THEN 0\n" +
						"	 WHEN d.mount_location = 'C' THEN 1\n" +
						"	 WHEN d.mount_location = 'S' THEN 2\n" +
						"	 WHEN d.mount_location = 'A' THEN 3\n" +
						"	 ELSE 4 END	mount_location,  \n" +
						"	substr(d.FW_version,0,9),\n" +
						"	d.ICD_version,\n" +
						"	us.hibernate_time,\n" +
						"	us.monitor_time,\n" +
						"	us.standby_time,\n" +
						"	us.usb_time,\n" +
						"	d.B3var100,\n" +
						"	CASE  WHEN d.B3var101 IS NULL THEN 315 ELSE d.B3Var101 END B3Var101,\n" +
						"	d.nominal_capacity,\n" +
						"	CASE WHEN d.permLog_revCode IS NULL THEN 0 ELSE d.permLog_revCode END permLog_revCode,\n" +
						"	u.activation_time,\n" +
						"	u.device_mode,\n" +
						"	us.date_created,\n" +
						"	u.unit_name,\n" +
						"	u.user_name,\n" +
						"	us.wireless_state,\n" +
						"	us.summary_threshold,\n" +
						"	us.moderate_threshold,\n" +
						"	us.severe_threshold,\n" +
						"	us.accel_threshold,\n" +
						"	us.space_used,\n" +
						"	us.device_state,\n" +
						"	us.total_num_events,\n" +
						"	us.event_sync,\n" +
						"	us.battery_level,\n" +
						"	CASE\n" +
						"		WHEN d.EOL = 1 THEN null\n" +
						"		WHEN us.capacity_used = 0 THEN null\n" +
						"		WHEN d.nominal_capacity = 0 THEN null\n" +
						"		WHEN us.predicted_avg_current = 0 THEN null\n" +
						"		WHEN us.capacity_used >  d.nominal_capacity THEN 0\n" +
						"		ELSE\n" +
						"			ROUND(((d.nominal_capacity - us.capacity_used) * 1000) / us.predicted_avg_current / 24 )\n" +
						"		END\n" +
						"	battery_life, 	\n" +
						"	us.self_test_flags,  -- self_test_word\n" +
						"	us.highest_event_severity,\n" +
						"	us.num_button_presses,\n" +
						"	us.events_missing_flag\n" +
						"FROM unit_summary AS us \n" +
						"LEFT JOIN  unit AS u ON (us.unit_id = u.id)\n" +
						"LEFT JOIN  device as d ON (u.device_id = d.id) \n" +
						"WHERE us.is_active = 1\n;\n" +
						"\nDROP TABLE IF EXISTS gauge_history;" +
						"\nCREATE TABLE gauge_history\n(" +
						"\n	'ID'						INTEGER," +
						"\n	'gauge_ID'								INTEGER,\n" +
						"	'personnel_ID'						INTEGER,\n" +
						"	'device_UID'						TEXT NOT NULL,\n" +
						"	'UID_revision_code'					INTEGER NOT NULL,\n" +
						"	'serial_number'						TEXT NOT NULL,\n" +
						"	'mount_location'					INTEGER NOT NULL,\n" +
						"	'firmware_version'					TEXT NOT NULL,\n" +
						"	'ICD_revision_code'					INTEGER NOT NULL,\n" +
						"	'time_in_hibernate'					INTEGER NOT NULL,\n" +
						"	'time_in_monitor'					INTEGER NOT NULL,\n" +
						"	'time_in_standby'					INTEGER NOT NULL,\n" +
						"	'time_in_usb'						INTEGER NOT NULL,\n" +
						"	'B3var100'							INTEGER NOT NULL,\n" +
						"	'B3var101'							INTEGER NOT NULL,\n" +
						"	'nominal_capacity'					INTEGER NOT NULL,\n" +
						"	'permLog_revCode'					INTEGER NOT NULL,\n" +
						"	'activation_time'					INTEGER,\n" +
						"	'device_mode'						INTEGER NOT NULL,\n" +
						"	'last_sync_time'					INTEGER NOT NULL,\n" +
						"	'unit_name'							TEXT,\n" +
						"	'user_name'							TEXT,\n" +
						"	'wireless_state'					INTEGER NOT NULL,\n" +
						"	'summary_threshold'					INTEGER NOT NULL,\n" +
						"	'moderate_threshold'				INTEGER NOT NULL,\n" +
						"	'severe_threshold'					INTEGER NOT NULL,\n" +
						"	'acceleration_threshold'			INTEGER NOT NULL,\n" +
						"	'memory_used'						INTEGER NOT NULL,\n" +
						"	'device_state'						INTEGER NOT NULL,\n" +
						"	'total_number_of_events_recorded'	INTEGER NOT NULL,\n" +
						"	'event_sync'						INTEGER NOT NULL,\n" +
						"	'battery_level'						INTEGER NOT NULL,\n" +
						"	'battery_life'						INTEGER,\n" +
						"	'self_test_word'					INTEGER NOT NULL,\n" +
						"	'highest_severity_event'			INTEGER NOT NULL,\n" +
						"	'num_button_presses'				INTEGER NOT NULL,\n" +
						"	'events_missing_flag'				INTEGER NOT NULL,\n" +
						"	PRIMARY KEY('ID')\n" +
						");" +
						"\nINSERT INTO gauge_history (\n" +
						"	gauge_ID,\n" +
						"	personnel_ID,\n" +
						"	device_UID,\n" +
						"	UID_revision_code,\n" +
						"	serial_number,\n" +
						"	mount_location,\n" +
						"	firmware_version,\n" +
						"	ICD_revision_code,\n" +
						"	time_in_hibernate,\n" +
						"	time_in_monitor,\n" +
						"	time_in_standby,\n" +
						"	time_in_usb,\n" +
						"	B3var100,\n" +
						"	B3var101,\n" +
						"	nominal_capacity,\n" +
						"	permLog_revCode,\n" +
						"	activation_time,\n" +
						"	device_mode,\n" +
						"	last_sync_time,\n" +
						"	unit_name,\n" +
						"	user_name,\n" +
						"	wireless_state,\n" +
						"	summary_threshold,\n" +
						"	moderate_threshold,\n" +
						"	severe_threshold,\n" +
						"	acceleration_threshold,\n" +
						"	memory_used,\n" +
						"	device_state,\n" +
						"	total_number_of_events_recorded,\n" +
						"	event_sync,\n" +
						"	battery_level,\n" +
						"	battery_life,\n" +
						"	self_test_word,\n" +
						"	highest_severity_event,\n" +
						"	num_button_presses,\n" +
						"	events_missing_flag\n" +
						") SELECT\n" +
						"	u.ID,\n" +
						"	u.assignment_ID,\n" +
						"	d.UID,\n" +
						"	d.UID_rev_code,\n" +
						"	hex(d.serial_number),\n" +
						"	CASE\n" +
						"	 WHEN d.mount_location = 'H' THEN 0\n" +
						"	 WHEN d.mount_location = 'C' THEN 1\n" +
						"	 WHEN d.mount_location = 'S' THEN 2\n" +
						"	 WHEN d.mount_location = 'A' THEN 3\n" +
						"	 ELSE 4 END	mount_location,  \n" +
						"	substr(d.FW_version,0,9),\n" +
						"	d.ICD_version,\n" +
						"	us.hibernate_time,\n" +
						"	us.monitor_time,\n" +
						"	us.standby_time,\n" +
						"	us.usb_time,\n" +
						"	d.B3var100,\n" +
						"	CASE  WHEN d.B3var101 IS NULL THEN 315 ELSE d.B3Var101 END B3Var101,\n" +
						"	d.nominal_capacity,\n" +
						"	CASE WHEN d.permLog_revCode IS NULL THEN 0 ELSE d.permLog_revCode END permLog_revCode,\n" +
						"	u.activation_time,\n" +
						"	u.device_mode,\n" +
						"	us.date_created,\n" +
						"	u.unit_name,\n" +
						"	u.user_name,\n" +
						"	us.wireless_state,\n" +
						"	us.summary_threshold,\n" +
						"	us.moderate_threshold,\n" +
						"	us.severe_threshold,\n" +
						"	us.accel_threshold,\n" +
						"	us.space_used,\n" +
						"	us.device_state,\n" +
						"	us.total_num_events,\n" +
						"	us.event_sync,\n" +
						"	us.battery_level,\n" +
						"	CASE\n" +
						"		WHEN d.EOL = 1 THEN null\n" +
						"		WHEN us.capacity_used = 0 THEN null\n" +
						"		WHEN d.nominal_capacity = 0 THEN null\n" +
						"		WHEN us.predicted_avg_current = 0 THEN null\n" +
						"		WHEN us.capacity_used >  d.nominal_capacity THEN 0\n" +
						"		ELSE\n" +
						"			ROUND(((d.nominal_capacity - us.capacity_used) * 1000) / us.predicted_avg_current / 24 )\n" +
						"		END\n" +
						"	battery_life, 	\n" +
						"	us.self_test_flags,  \n" +
						"	us.highest_event_severity,\n" +
						"	us.num_button_presses,\n" +
						"	us.events_missing_flag\n" +
						"FROM unit_summary AS us \n" +
						"LEFT JOIN  unit AS u ON (us.unit_id = u.id)\n" +
						"LEFT JOIN  device as d ON (u.device_id = d.id) \n" +
						"WHERE us.is_active = 0\n;\n" +
						"\nDROP TABLE IF EXISTS gauge_note;" +
						"\nCREATE TABLE gauge_note " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	gauge_ID							INTEGER NOT NULL, " +
						"\n	note_text							TEXT NOT NULL, " +
						"\n	originator						TEXT NOT NULL, " +
						"\n	date_created						INTEGER NOT NULL, " +
						"\n	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(gauge_ID) REFERENCES gauge(ID)\n" +
						");" +
						"\n\nINSERT INTO gauge_note (" +
						"\n	ID, " +
						"\n	gauge_ID, " +
						"\n	note_text, " +
						"\n	originator, " +
						"\n	date_created " +
						"\n) SELECT" +
						"\n	ID, " +
						"\n	unit_ID, " +
						"\n	note_text, " +
						"\n	originator, " +
						"\n	date_created " +
						"\nFROM unit_note;" +
						"\n" +
						"\nDROP TABLE IF EXISTS event_group_affiliation;" +
						"\nCREATE TABLE event_group_affiliation " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	personnel_ID						INTEGER NOT NULL, " +
						"\n	gauge_ID							INTEGER NOT NULL, " +
						"\n	event_group_ID					INTEGER NOT NULL,\n" +
						"	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(personnel_ID) REFERENCES personnel(ID),\n" +
						"	FOREIGN KEY(gauge_ID) REFERENCES gauge(ID),\n" +
						"	FOREIGN KEY(event_group_ID) REFERENCES event_group(ID)\n" +
						");\n" +
						"\nINSERT INTO event_group_affiliation (" +
						"\n	personnel_ID," +
						"\n	gauge_ID," +
						"\n	event_group_ID" +
						"\n) SELECT\n" +
						"	p.ID,\n" +
						"	g.ID,\n" +
						"	eg.id\n" +
						"FROM personnel AS p\n" +
						"JOIN gauge as g ON (p.ID = g.personnel_ID)\n" +
						"JOIN new_event_group AS eg ON (p.ID = eg.personnel_ID) ;\n" +
						"\nDROP TABLE IF EXISTS new_personnel_note;" +
						"\nCREATE TABLE new_personnel_note " +
						"\n(" +
						"\n	ID								INTEGER, " +
						"\n	personnel_ID							INTEGER NOT NULL, " +
						"\n	note_text							TEXT NOT NULL, " +
						"\n	originator						TEXT NOT NULL, " +
						"\n	date_created						INTEGER NOT NULL, " +
						"\n	PRIMARY KEY(ID),\n" +
						"	FOREIGN KEY(personnel_ID) REFERENCES personnel(ID)\n" +
						");\n" +
						"\nINSERT INTO new_personnel_note (ID, personnel_ID, note_text, originator, date_created)" +
						"\nSELECT ID, personnel_ID, note_text, originator, date_created FROM personnel_note;\n" +
						"\n--drop views added just for upgrade" +
						"\nDROP VIEW IF EXISTS latest_unit_summary_by_unit;" +
						"\nDROP VIEW IF EXISTS highest_severity_by_assignment;" +
						"\nDROP VIEW IF EXISTS event_group_summary;" +
						"\n\n--drop deprecated tables" +
						"\nDROP TABLE IF EXISTS db_info; --replaced by above user_version pragma (doc section 2.2.1)" +
						"\nDROP TABLE IF EXISTS eng_escape; --2.1.1" +
						"\nDROP TABLE IF EXISTS firmware_set; --2.1.2" +
						"\nDROP TABLE IF EXISTS log_file; --2.1.3" +
						"\nDROP TABLE IF EXISTS mfg_data; --2.1.4" +
						"\nDROP TABLE IF EXISTS stack_usage; --2.1.5" +
						"\nDROP TABLE IF EXISTS string_resource; --2.1.6" +
						"\nDROP TABLE IF EXISTS supported_version; --2.1.7" +
						"\nDROP TABLE IF EXISTS setting_item; --2.2.4\n" +
						"\n--drop original tables" +
						"\nDROP TABLE IF EXISTS unit_note;" +
						"\nDROP TABLE IF EXISTS device;" +
						"\nDROP TABLE IF EXISTS unit;" +
						"\nDROP TABLE IF EXISTS unit_summary;" +
						"\nDROP TABLE IF EXISTS assignment;" +
						"\nDROP TABLE IF EXISTS event;" +
						"\nDROP TABLE IF EXISTS event_group;" +
						"\nDROP TABLE IF EXISTS accel_data;" +
						"\nDROP TABLE IF EXISTS pressure_data;" +
						"\nDROP TABLE IF EXISTS event_note;" +
						"\nDROP TABLE IF EXISTS personnel_note;" +
						"\nDROP TABLE IF EXISTS setting;" +
						"\nDROP TABLE IF EXISTS vid_pid;" +
						"\nDROP TABLE IF EXISTS analog;" +
						"\nDROP TABLE IF EXISTS button_press;" +
						"\nDROP TABLE IF EXISTS eol;" +
						"\nDROP TABLE IF EXISTS error;" +
						"\nDROP TABLE IF EXISTS reboot;" +
						"\nDROP TABLE IF EXISTS state_change;" +
						"\n\n-- rename new tables to old" +
						"\nALTER TABLE new_event RENAME TO event;" +
						"\nALTER TABLE new_accel_data RENAME TO accel_data;" +
						"\nALTER TABLE new_pressure_data RENAME TO pressure_data;" +
						"\nALTER TABLE new_event_note RENAME TO event_note;" +
						"\nALTER TABLE new_event_group RENAME TO event_group;" +
						"\nALTER TABLE new_personnel_note RENAME TO personnel_note;", ";");

				// Event group severity is taken from the highest set bit of MAX(event_type): 8
				// gives 3, 4 gives 2, 2 gives 1, and anything else gives 0. Example: 6 fails the 8
				// test but passes the 4 test, giving 2. Only events with NIE = 0 are counted.
				// average_event_time is ROUND(AVG(event_time), 0). Groups without such events fail
				// the inner join and are not copied. Affiliations pair each gauge with each event
				// group of the same personnel, so one person with 2 gauges and 3 groups gets 6
				// rows.
				while (tokens.hasMoreTokens()) {
					// battery_life is NULL when EOL = 1 or when capacity used, nominal capacity or
					// predicted current is 0. It is 0 when used exceeds nominal. Otherwise it is
					// (nominal - used) * 1000 / current / 24. Example: nominal 1000, used 400 and
					// current 500 give 600000 / 500 = 1200, and 1200 / 24 = 50. Pressure rows with
					// no referencing event are not copied, and a NULL event reference level
					// becomes 999. Events without pressure data get NULL temperature, vdd, vbias,
					// vexcite and both error fields.
					db.execSQL(tokens.nextToken());
				}
			} catch (Exception e) {
				// Unlike step 17, a failure here is logged and not swallowed.
				Log.e("Upgrader", "Exception upgrading to 18.", e);
				// Rethrowing makes the helper roll back its transaction, undoing step 17 as well,
				// and the stored version stays below 18. The try body throws only unchecked
				// exceptions, so Java's precise rethrow lets Exception escape without a throws
				// clause.
				throw e;
			}
		}

		//Always call this at the end after all upgrade steps are done
		createViews(db);
		// Runs after both steps, so the trigger is created on the rebuilt version 18 gauge table,
		// whose columns match the trigger's insert list.
		createTriggers(db);
	}
}
