/*
 * Keeps a local SQLite copy of the device's installed apps, plus flags that mark rows as removed,
 * updated or still waiting for upload. Methods that read or write open a fresh AppDatabaseHelper,
 * do one piece of work, catch and log exceptions rather than throw them, and close the database in
 * finally. databaseInit seeds the table from PlatUtils.getAllApps when it is empty. insertOneApp
 * and updateReplaced read one package's current data from PackageManager, and updateRemove marks
 * rows removed without deleting them. update finds the live rows for a package and hands each _id
 * to updateById, while the two list methods map rows back to AppInfo.
 */
package velvilia.plat.localapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;

public class LocalAppStore {

	private static final String LOG_TAG = LogUtil.makeLogTag(LocalAppStore.class);

	/**
	 * 本地应用安装列表入库（先清空表）
	 * 
	 * @param context
	 *            上下文
	 * @param apps
	 *            应用列表
	 */
	public synchronized static void saveAppList(Context context, ArrayList<AppInfo> apps) {
		// The delete and all inserts share one transaction, so a failure partway through leaves
		// the previous rows in place instead of a half-written list.
		SQLiteDatabase db = null;
		try {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			// insertOrThrow throws where insert would return -1, so a bad row reaches the catch
			// block and the transaction is abandoned; a null list fails the same way, while an
			// empty list just clears the table.
			db.beginTransaction();
			db.execSQL("DELETE FROM local_app_table");
			for (AppInfo object : apps) {
				String tableName = "local_app_table";
				ContentValues values = toContentValues(object);
				db.insertOrThrow(tableName, null, values);
			}
			// endTransaction commits only because setTransactionSuccessful was called first; it
			// also ends the transaction here, so the finally block's inTransaction check is false
			// on success.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (null != db) {
					// On an exception the transaction is still open without the success mark, so
					// ending it here rolls back the delete and any inserts.
					if (db.inTransaction()) {
						db.endTransaction();
					}
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Hard delete: removes every row with this package name, including rows already marked
	 * removed, unlike updateRemove, which keeps rows. A null or empty name does nothing.
	 */
	public synchronized static void removeOneApp(Context context, String packageName) {
		if (null != packageName && !"".equals(packageName)) {
			SQLiteDatabase db = null;
			String whereClause = "package_name=?";
			String[] whereArgs = { packageName };
			try {
				AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
				db = dbHelper.getWritableDatabase();
				db.delete("local_app_table", whereClause, whereArgs);
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			} finally {
				try {
					if (null != db) {
						db.close();
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns true only when at least one row for the package has flag_remove 0, so rows marked
	 * removed count as absent. A null or empty name, or a query error, gives false.
	 */
	public synchronized static boolean isExistsByField(Context context, String packName) {
		boolean isexiste = false;
		if (null != packName && !"".equals(packName)) {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT COUNT(*) FROM local_app_table WHERE package_name =? and flag_remove=?");
			String[] args = { packName, "0" };
			SQLiteDatabase db = null;
			try {
				AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
				db = dbHelper.getWritableDatabase();
				Cursor cursor = db.rawQuery(sql.toString(), args);

				try {
					if (cursor.moveToFirst()) {
						if (cursor.getInt(0) > 0) {
							isexiste = true;
						}
					}
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			} finally {
				try {
					if (null != db) {
						db.close();
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
		}
		return isexiste;
	}

	/**
	 * Rewrites the live rows for a package from its current PackageManager data and sets
	 * flag_update to 1 and flag_upload to 0, which makes getUploadAppList return them. If
	 * getPackageInfo throws, item stays null and nothing is written.
	 */
	@SuppressLint("NewApi")
	public synchronized static void updateReplaced(Context context, String packageName) {
		AppInfo item = null;
		try {
			PackageManager pm = context.getPackageManager();
			if (("").equals(packageName) || null == packageName) {
				return;
			}
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			item = new AppInfo();
			ApplicationInfo ai = pi.applicationInfo;
			PackageManager pk = context.getPackageManager();
			item.setAppName(ai.loadLabel(pk).toString());
			item.setPackageName(pi.packageName);
			item.setVersionName(pi.versionName);
			item.setVersionCode(pi.versionCode);
			item.setPublicSourceDir(ai.publicSourceDir);

			// 是否是系统应用
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				item.setFlagSystem(1);
			} else {
				item.setFlagSystem(0);
			}

			// 获取大小
			String publicSourceDir = ai.publicSourceDir;
			if (publicSourceDir != null) {
				item.setPublicSourceDir(publicSourceDir);
				File appFile = new File(publicSourceDir);
				// File.length gives the APK size in bytes, or 0 when the file cannot be found.
				item.setSize(appFile.length());
			}
			// 安装时间，更新时间
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				item.setFirstInstallTime(pi.firstInstallTime);
				item.setLastUpdateTime(System.currentTimeMillis());
			} else {
				item.setLastUpdateTime(System.currentTimeMillis());
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		}
		AppInfo app = item;
		// The values are built here rather than with toContentValues so that flag_from is left out
		// and the stored install source is kept, while flag_upload and flag_update get fixed
		// values.
		if (null != app) {
			ContentValues values = new ContentValues();
			values.put("name", app.getAppName().toString());
			values.put("package_name", app.getPackageName());
			values.put("version_name", app.getVersionName());
			values.put("version_code", app.getVersionCode());
			values.put("public_source_dir", app.getPublicSourceDir());
			values.put("size", app.getSize());
			values.put("flag_system", app.getFlagSystem());
			values.put("first_install_time", app.getFirstInstallTime());
			values.put("last_update_time", app.getLastUpdateTime());
			values.put("flag_upload", 0);
			values.put("flag_delete_time", app.getDeleteTime());
			// flag_remove and flag_delete_time come from the freshly built AppInfo, so they hold
			// whatever defaults it starts with.
			values.put("flag_remove", app.getFlagRemove());
			values.put("flag_update", 1);
			// update matches only rows with flag_remove 0, so a package that has no live row is
			// not inserted by this call.
			update(context, packageName, values);
		}
	}

	/**
	 * Marks rows removed with the current time and queues them for upload, keeping them in the
	 * table. update only matches rows not yet removed, so a second call finds no row, and the
	 * first delete time stays.
	 */
	public synchronized static void updateRemove(Context context, String packageName) {
		ContentValues values = new ContentValues();
		values.put("flag_remove", 1);
		values.put("flag_delete_time", System.currentTimeMillis());
		values.put("flag_upload", 0);
		values.put("flag_update", 1);
		update(context, packageName, values);
	}

	/**
	 * Runs the lookup on one connection and calls updateById once per matching _id, each call
	 * opening its own writable connection through a separate helper. With two live rows for a
	 * package, both are updated with the same values.
	 */
	public synchronized static void update(Context context, String packageName, ContentValues values) {
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			db = dbHelper.getReadableDatabase();
			String tab = "local_app_table";
			// The leading space and the keyword where are needed because this text is appended
			// directly after the table name.
			String selection = " where package_name=?";
			String sql = "SELECT * FROM " + tab + selection + " and flag_remove=0";
			cur = db.rawQuery(sql, new String[] { packageName });
			
			String id = "";
			// No matching row means no write, and the method reports nothing back to the caller.
			if (null != cur && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					int columnIndex = cur.getColumnIndexOrThrow("_id");
					id = cur.getString(columnIndex);
					
					updateById(context, id, values);
				}
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (null != cur) {
					cur.close();
				}
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the number of rows changed: at most 1, because _id is the primary key, and 0 when
	 * the id is absent or the update throws.
	 */
	public synchronized static int updateById(Context context, String id, ContentValues values) {
		int count = 0;
		SQLiteDatabase db = null;
		try {
			String tab = "local_app_table";
			String whereClause = "_id=?";
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
			count = db.update(tab, values, whereClause, new String[] { id });
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}

		return count;
	}

	/**
	 * Inserts one row built from PackageManager data and tagged with flagFrom. Nothing checks for
	 * an existing row, so each call for a package adds one more row.
	 */
	@SuppressLint("NewApi")
	public synchronized static void insertOneApp(Context context, String packageName, int flagFrom) {
		AppInfo item = null;
		try {
			PackageManager pm = context.getPackageManager();
			if (("").equals(packageName) || null == packageName) {
				return;
			}
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			item = new AppInfo();
			ApplicationInfo ai = pi.applicationInfo;
			PackageManager pk = context.getPackageManager();
			item.setAppName(ai.loadLabel(pk).toString());
			item.setPackageName(pi.packageName);
			item.setVersionName(pi.versionName);
			item.setVersionCode(pi.versionCode);
			item.setPublicSourceDir(ai.publicSourceDir);

			// 是否是系统应用
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
				item.setFlagSystem(1);
			} else {
				item.setFlagSystem(0);
			}

			// 获取大小
			File appFile = null;
			String publicSourceDir = ai.publicSourceDir;
			if (publicSourceDir != null) {
				item.setPublicSourceDir(publicSourceDir);
				appFile = new File(publicSourceDir);
				item.setSize(appFile.length());
			}
			// 安装时间，更新时间
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				item.setFirstInstallTime(pi.firstInstallTime);
				item.setLastUpdateTime(pi.lastUpdateTime);
			} else {
				if (null != appFile) {
					item.setLastUpdateTime(appFile.lastModified());
				}
			}
			// 下载安装标识
			item.setFlagFrom(flagFrom);

		} catch (Exception e) {
		}
		SQLiteDatabase db = null;
		AppInfo app = item;
		// item is still null when getPackageInfo fails, so no row is written in that case.
		if (null != app) {
			// flag_upload, flag_remove and flag_update come from the new AppInfo's defaults, since
			// nothing above sets them.
			ContentValues values = toContentValues(app);
			try {
				AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
				db = dbHelper.getWritableDatabase();
				String table = "local_app_table";
				// db.insert reports a failed insert by returning -1 rather than throwing, so such
				// a failure never reaches the catch block.
				db.insert(table, null, values);
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			} finally {
				try {
					if (null != db) {
						db.close();
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns all rows, or only those with flag_system 0 when getSystemApk is false; rows marked
	 * removed are included. It returns null rather than an empty list when nothing matches or the
	 * query fails. An error partway through returns the rows read so far.
	 */
	public synchronized static ArrayList<AppInfo> getLocalAppList(Context context, boolean getSystemApk) {
		ArrayList<AppInfo> localAppList = null;
		String tab = "local_app_table";
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			db = dbHelper.getReadableDatabase();
			StringBuilder selection = new StringBuilder();
			selection.append("SELECT * FROM ").append(tab);
			if (!getSystemApk) {
				selection.append(" where flag_system=0");
			}
			cur = db.rawQuery(selection.toString(), null);

			AppInfo item = null;
			// The list is created only when the cursor has rows, so an empty result leaves it
			// null.
			if (null != cur && cur.getCount() > 0) {
				localAppList = new ArrayList<AppInfo>();
				while (cur.moveToNext()) {
					item = new AppInfo();
					int columnIndex = cur.getColumnIndexOrThrow("_id");
					int _id = cur.getInt(columnIndex);
					item.setId(_id);

					columnIndex = cur.getColumnIndexOrThrow("name");
					String name = cur.getString(columnIndex);
					item.setAppName(name);

					columnIndex = cur.getColumnIndexOrThrow("package_name");
					String packagename = cur.getString(columnIndex);
					item.setPackageName(packagename);

					columnIndex = cur.getColumnIndexOrThrow("version_name");
					String versionName = cur.getString(columnIndex);
					item.setVersionName(versionName);

					columnIndex = cur.getColumnIndexOrThrow("version_code");
					// version_code is a TEXT column; getInt converts the stored text back to a
					// number.
					int versionCode = cur.getInt(columnIndex);
					item.setVersionCode(versionCode);

					columnIndex = cur.getColumnIndexOrThrow("public_source_dir");
					String publicSourceDir = cur.getString(columnIndex);
					item.setPublicSourceDir(publicSourceDir);

					columnIndex = cur.getColumnIndexOrThrow("size");
					// size and the time columns are TEXT as well; getLong parses them into longs.
					long size = cur.getLong(columnIndex);
					item.setSize(size);

					columnIndex = cur.getColumnIndexOrThrow("flag_system");
					int flagSystem = cur.getInt(columnIndex);
					item.setFlagSystem(flagSystem);

					columnIndex = cur.getColumnIndexOrThrow("first_install_time");
					long firstInstallTime = cur.getLong(columnIndex);
					item.setFirstInstallTime(firstInstallTime);

					columnIndex = cur.getColumnIndexOrThrow("last_update_time");
					long lastUpdateTime = cur.getLong(columnIndex);
					item.setLastUpdateTime(lastUpdateTime);

					columnIndex = cur.getColumnIndexOrThrow("flag_delete_time");
					long deleteTime = cur.getLong(columnIndex);
					item.setDeleteTime(deleteTime);

					columnIndex = cur.getColumnIndexOrThrow("flag_upload");
					int flagUpload = cur.getInt(columnIndex);
					item.setFlagUpload(flagUpload);

					columnIndex = cur.getColumnIndexOrThrow("flag_remove");
					int flagRemove = cur.getInt(columnIndex);
					item.setFlagRemove(flagRemove);

					columnIndex = cur.getColumnIndexOrThrow("flag_from");
					int flagFrom = cur.getInt(columnIndex);
					item.setFlagFrom(flagFrom);

					columnIndex = cur.getColumnIndexOrThrow("flag_update");
					int flagUpdate = cur.getInt(columnIndex);
					item.setFlagUpdate(flagUpdate);

					localAppList.add(item);
				}
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (null != cur) {
					cur.close();
				}
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}

		return localAppList;
	}

	/**
	 * Same mapping as getLocalAppList, but it selects every row with flag_upload 0, whatever its
	 * system or remove flag. Rows touched by updateReplaced or updateRemove qualify because both
	 * write flag_upload 0. It returns null when no row matches.
	 */
	public synchronized static ArrayList<AppInfo> getUploadAppList(Context context) {
		ArrayList<AppInfo> uploadAppList = null;
		String tab = "local_app_table";
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			db = dbHelper.getReadableDatabase();
			StringBuilder selection = new StringBuilder();
			selection.append("SELECT * FROM ").append(tab).append(" where flag_upload=0");
			cur = db.rawQuery(selection.toString(), null);

			AppInfo item = null;
			if (null != cur && cur.getCount() > 0) {
				uploadAppList = new ArrayList<AppInfo>();
				while (cur.moveToNext()) {
					item = new AppInfo();
					int columnIndex = cur.getColumnIndexOrThrow("_id");
					int _id = cur.getInt(columnIndex);
					item.setId(_id);

					columnIndex = cur.getColumnIndexOrThrow("name");
					String name = cur.getString(columnIndex);
					item.setAppName(name);

					columnIndex = cur.getColumnIndexOrThrow("package_name");
					String packagename = cur.getString(columnIndex);
					item.setPackageName(packagename);

					columnIndex = cur.getColumnIndexOrThrow("version_name");
					String versionName = cur.getString(columnIndex);
					item.setVersionName(versionName);

					columnIndex = cur.getColumnIndexOrThrow("version_code");
					int versionCode = cur.getInt(columnIndex);
					item.setVersionCode(versionCode);

					columnIndex = cur.getColumnIndexOrThrow("public_source_dir");
					String publicSourceDir = cur.getString(columnIndex);
					item.setPublicSourceDir(publicSourceDir);

					columnIndex = cur.getColumnIndexOrThrow("size");
					long size = cur.getLong(columnIndex);
					item.setSize(size);

					columnIndex = cur.getColumnIndexOrThrow("flag_system");
					int flagSystem = cur.getInt(columnIndex);
					item.setFlagSystem(flagSystem);

					columnIndex = cur.getColumnIndexOrThrow("first_install_time");
					long firstInstallTime = cur.getLong(columnIndex);
					item.setFirstInstallTime(firstInstallTime);

					columnIndex = cur.getColumnIndexOrThrow("last_update_time");
					long lastUpdateTime = cur.getLong(columnIndex);
					item.setLastUpdateTime(lastUpdateTime);

					columnIndex = cur.getColumnIndexOrThrow("flag_delete_time");
					long deleteTime = cur.getLong(columnIndex);
					item.setDeleteTime(deleteTime);

					columnIndex = cur.getColumnIndexOrThrow("flag_upload");
					int flagUpload = cur.getInt(columnIndex);
					item.setFlagUpload(flagUpload);

					columnIndex = cur.getColumnIndexOrThrow("flag_remove");
					int flagRemove = cur.getInt(columnIndex);
					item.setFlagRemove(flagRemove);

					columnIndex = cur.getColumnIndexOrThrow("flag_from");
					int flagFrom = cur.getInt(columnIndex);
					item.setFlagFrom(flagFrom);

					columnIndex = cur.getColumnIndexOrThrow("flag_update");
					int flagUpdate = cur.getInt(columnIndex);
					item.setFlagUpdate(flagUpdate);

					uploadAppList.add(item);
				}
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		} finally {
			try {
				if (null != cur) {
					cur.close();
				}
				if (null != db) {
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
		return uploadAppList;
	}

	/**
	 * Maps every AppInfo field to its column except _id, so each insert gets a new autoincrement
	 * id. getAppName().toString() makes a null name throw NullPointerException, which in
	 * saveAppList rolls back the whole batch.
	 */
	private static ContentValues toContentValues(AppInfo app) {
		ContentValues values = new ContentValues();
		values.put("name", app.getAppName().toString());
		values.put("package_name", app.getPackageName());
		values.put("version_name", app.getVersionName());
		values.put("version_code", app.getVersionCode());
		values.put("public_source_dir", app.getPublicSourceDir());
		values.put("size", app.getSize());
		values.put("flag_system", app.getFlagSystem());
		values.put("first_install_time", app.getFirstInstallTime());
		values.put("last_update_time", app.getLastUpdateTime());
		values.put("flag_upload", app.getFlagUpload());
		values.put("flag_delete_time", app.getDeleteTime());
		values.put("flag_remove", app.getFlagRemove());
		values.put("flag_from", app.getFlagFrom());
		values.put("flag_update", app.getFlagUpdate());

		return values;
	}

	//是否为空
	public static boolean queryIsEmpty(Context context) {
		// EXISTS yields 1 when the table has any row and 0 otherwise, so true means empty. An
		// error returns false, which keeps databaseInit from seeding over a table it could not
		// read.
		boolean result = false;
		SQLiteDatabase db = null;
		try {
			AppDatabaseHelper dbHelper = new AppDatabaseHelper(context);
			String tab = "local_app_table";
			db = dbHelper.getReadableDatabase();
			String sql = "select exists(select 1 from " + tab + ")";
			long longForQuery = DatabaseUtils.longForQuery(db, sql, null);
			if (0 == longForQuery) {
				result = true;
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			result = false;
		} finally {
			try {
				if (null != db && db.isOpen()) {
					db.close();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Seeds the table only when it is empty, so after the first successful run later calls skip
	 * the full scan. The class lock is held across the check and the seeding, and saveAppList
	 * re-enters it, so no other synchronized method runs in between.
	 */
	public synchronized static void databaseInit(Context context) {
		try {
			boolean result = queryIsEmpty(context);
			if (result) {
				LogUtil.LOGI(LOG_TAG, "databaseInit 本地数据库不存在数据");
				// A null list from getAllApps is skipped, so the table stays empty and the next
				// call tries again.
				ArrayList<AppInfo> appList = PlatUtils.getAllApps(context);
				if (null != appList) {
					saveAppList(context, appList);
				}
			}
		} catch (Exception e) {
			LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
		}
	}
}
