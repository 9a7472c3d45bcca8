/*
 * Creates and versions the app's SQLite file, with tables for picture directories, pictures, their
 * link rows and parameters, and copies that file to or from a backup path. Both copy methods close
 * the helper, copy the raw file bytes, then open and close the database once more so the file
 * passes the helper's version check. An upgrade drops and recreates all tables instead of
 * migrating them.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import app.media.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper
{
	// NOTE: Increment if SQL string changed, otherwise onUpgrade method is not called!
	private static final int VERSION = 8;
	private static final String DATABASE_NAME = "MyPicno.db";

	/**
	 * Static, so the path set by the most recently constructed helper is used by every instance;
	 * it ends with a slash so the file name can be appended directly.
	 */
	private static String databasePath = "";

	public DatabaseHelper(final Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		// API 17 and above read the data directory from ApplicationInfo; older versions build the
		// conventional /data/data/<package> path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			databasePath = context.getApplicationInfo().dataDir + "/databases/";
		else
			databasePath = "/data/data/" + context.getPackageName() + "/databases/";
	}

	/**
	 * Returns false without writing anything when no database file exists yet; otherwise
	 * overwrites the file at backupDbPath.
	 */
	public boolean exportDatabase(String backupDbPath) throws IOException
	{
		File file = new File(databasePath + DATABASE_NAME);
		this.close();

		File newFile = new File(backupDbPath);
		File oldFile = new File(file.getAbsolutePath());

		if (oldFile.exists()) {
			FileInputStream fis = new FileInputStream(oldFile);
			FileOutputStream fos = new FileOutputStream(newFile);
			FileUtils.copyStream(fis, fos);
			// Reopens the live database once so the helper's create or upgrade step runs, then
			// closes it again.
			getWritableDatabase().close();
		}

		else
			return false;
		return true;
	}

	public boolean importDatabase(String backupDbPath) throws IOException
	{
		File file = new File(databasePath + DATABASE_NAME);
		this.close();

		File backupDb = new File(backupDbPath);
		File currentDb = new File(file.getAbsolutePath());

		if (backupDb.exists()) {
			FileInputStream fis = new FileInputStream(backupDb);
			FileOutputStream fos = new FileOutputStream(currentDb);
			FileUtils.copyStream(fis, fos);
			// Opening the replaced file compares its stored version with VERSION; a backup from an
			// older version triggers onUpgrade, which drops every table.
			getWritableDatabase().close();
		}

		else
			return false;

		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE picture_dirs ( pk_pkey text primary key, path text, order_index integer );");
		db.execSQL("CREATE TABLE pictures ( pk_pkey text primary key, title text, modificationDate, fileName text, description text );");
		db.execSQL("CREATE TABLE picture_dir_to_picture_relation ( pk_pkey text primary key, fk_picture_dir text, fk_picture text );");
		db.execSQL("CREATE TABLE parameters ( id text primary key, notificationId integer, hasSubscription integer, subscriptionVerificationDate date );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(
				DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS picture_dirs");
		db.execSQL("DROP TABLE IF EXISTS pictures");
		db.execSQL("DROP TABLE IF EXISTS picture_dir_to_picture_relation");
		db.execSQL("DROP TABLE IF EXISTS parameters");
		onCreate(db);
	}
}
