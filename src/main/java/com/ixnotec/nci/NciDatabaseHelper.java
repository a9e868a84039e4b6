/*
 * Stores intercept rows in a version-1 SQLite table and returns them by number. One static helper
 * is rebuilt whenever Core's application context changes, and the static lock guards that rebuild
 * and each read. Clearing and inserting take no lock themselves, so a caller holding getLock
 * around both keeps readers from seeing a half-filled table.
 */
package com.ixnotec.nci;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The intercepts table: one row per captured number, filled from the intercept configuration.
 */
final class NciDatabaseHelper extends SQLiteOpenHelper {

	private static final String table = "intercepts";

	private static final Object lock = new Object();

	private static NciDatabaseHelper helper = null;

	private final Context context;

	private NciDatabaseHelper(Context context)
	{
		super(context, "nci.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// All six columns are TEXT with no key, so one number can have several rows, and
		// getInterceptRows returns each of them.
		db.execSQL("CREATE TABLE " + table + " (name TEXT, number TEXT, package TEXT, class TEXT, params TEXT, intercept_type TEXT)");
	}

	/**
	 * With only schema version 1 this is empty; raising the version given to the constructor would
	 * leave the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	static Object getLock()
	{
		return lock;
	}

	private static SQLiteDatabase getDatabase()
	{
		synchronized (lock)
		{
			Context ctx = Core.getAppContext();
			// The identity check gives a fresh helper once Core has been initialized with another
			// context.
			if (helper == null || helper.context != ctx)
			{
				helper = new NciDatabaseHelper(ctx);
			}
			return helper.getWritableDatabase();
		}
	}

	static ContentValues interceptValues(String name, String number, String pkg, String activity, String params, String interceptType)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("number", number);
		cv.put("package", pkg);
		cv.put("class", activity);
		cv.put("params", params);
		cv.put("intercept_type", interceptType);
		return cv;
	}

	// clearInterceptsTable and insertInterceptRows run under getLock(), which their callers hold
	static void clearInterceptsTable()
	{
		getDatabase().delete(table, null, null);
	}

	static void insertInterceptRows(Vector<ContentValues> rows)
	{
		SQLiteDatabase db = getDatabase();
		// The transaction undoes the batch if an exception escapes the loop, and spares one
		// implicit transaction per insert.
		db.beginTransaction();
		try
		{
			for (ContentValues cv : rows)
			{
				db.insert(table, null, cv);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	static Vector<ContentValues> getInterceptRows(String number)
	{
		Vector<ContentValues> rows = new Vector<>();
		synchronized (lock)
		{
			// The match is exact text, so the number must be in the same form it was stored in.
			Cursor cursor = getDatabase().query(table, null, "number=?", new String[] { number }, null, null, null);
			try
			{
				while (cursor.moveToNext())
				{
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, cv);
					rows.add(cv);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return rows;
	}
}
