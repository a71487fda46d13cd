/*
 * Creates the SQLite file that holds a single table of installed-app rows keyed by an
 * autoincrement _id; SQLiteOpenHelper runs onCreate on first open and onUpgrade when
 * DATABASE_VERSION rises.
 */
package velvilia.plat.localapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDatabaseHelper extends SQLiteOpenHelper {

	private final static String DATABASE_FILE_NAME = "velvilia_provider_apps.db";
	private final static int DATABASE_VERSION = 1;

	/**
	 * Size, version code and time values go into TEXT columns, so SQLite's text affinity stores
	 * them as text; readers convert them back with getInt or getLong.
	 */
	private final static String table_app = "CREATE TABLE local_app_table("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT, "
			+ "package_name TEXT, "
			+ "version_name TEXT, "
			+ "version_code TEXT, "
			+ "public_source_dir TEXT, "
			+ "size TEXT, "
			+ "first_install_time TEXT, "
			+ "last_update_time TEXT, "
			+ "flag_delete_time TEXT, "
			+ "flag_upload INTEGER, "
			+ "flag_remove INTEGER, "
			+ "flag_update INTEGER, "
			+ "flag_from INTEGER, "
			+ "flag_system INTEGER);";

	public AppDatabaseHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(table_app);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade keeps no data: the table and every row in it are dropped and the empty table
		// is rebuilt from the same schema.
		db.execSQL("DROP TABLE IF EXISTS local_app_table");
		onCreate(db);
	}
}
