/*
 * Mirrors the intercepts of a downloaded settings JSON into two SQLite tables, one of intercept
 * rows and one holding the settings version and application id. initIntercepts replaces both
 * tables wholesale in one transaction; the readers then look up DNIS entries, counts and the
 * version, and searchTargetIntercepts builds InterceptRecord objects and lets each decide whether
 * it applies to the carrier and model. Each reader catches exceptions and returns an empty, zero
 * or null result, so a missing context or database means no intercepts rather than a crash.
 * getInstance keeps one helper per SDK application context.
 */
package jp.co.quadenia.mobileselectsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.quadenia.mobileselectsdk.QuadeNiaSDKFacade;
import jp.co.quadenia.mobileselectsdk.bridge.InterceptRecord;
import jp.co.quadenia.mobileselectsdk.bridge.SettingsLoader;
import jp.co.quadenia.mobileselectsdk.database.InterceptsSchema.InterceptsColumns;
import jp.co.quadenia.mobileselectsdk.network.Logger;

/**
 * Holds the intercepts of the settings JSON in the tables of InterceptsSchema.
 */
public class InterceptDatabase extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "intercepts.db";
  /**
   * Raising this makes onUpgrade drop and recreate both tables, so no intercepts are stored until
   * the next initIntercepts.
   */
  private static final int DATABASE_VERSION = 1;
  /** Value of the disable column that leaves a DNIS out of the enabled list. */
  private static final String DISABLED = "1";

  private static InterceptDatabase instance = null;
  private final Context context;

  private InterceptDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
  }

  /**
   * The helper is kept while the SDK holds the same application context. Before the SDK has one,
   * a helper without a context is returned, whose reads fail and give empty results.
   */
  public static synchronized InterceptDatabase getInstance() {
    Context context = QuadeNiaSDKFacade.getApplicationContext();
    // A new helper is made only when the SDK has a context and the cached helper is absent or
    // bound to another context; the old one is closed first to release its database.
    if (context instanceof Context && !(instance instanceof InterceptDatabase && instance.context == context)) {
      if (instance instanceof InterceptDatabase) {
        instance.close();
      }
      instance = new InterceptDatabase(context);
    }
    // The context-less fallback is built anew on each call and never cached, so the real helper is
    // created once a context appears; a cached helper is still returned if the context later goes
    // away.
    return instance instanceof InterceptDatabase ? instance : new InterceptDatabase(null);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(InterceptsSchema.SQL_CREATE_INTERCEPTS_ENTRIES);
    db.execSQL(InterceptsSchema.SQL_CREATE_INTERCEPTS_VERSION_ENTRIES);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading keeps no data: both tables are dropped and recreated empty.
    db.execSQL(InterceptsSchema.SQL_DELETE_INTERCEPTS_ENTRIES);
    db.execSQL(InterceptsSchema.SQL_DELETE_INTERCEPTS_VERSION_ENTRIES);
    onCreate(db);
  }

  /**
   * Replaces every stored intercept and the version row with those of the settings JSON, in one
   * transaction.
   */
  public void initIntercepts(JSONObject json) {
    JSONArray settings = SettingsLoader.getSettings(json);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Deleting inside the transaction means a failure partway through leaves the old rows, since
      // endTransaction without setTransactionSuccessful rolls back.
      db.delete(InterceptsColumns.TABLE_NAME_INTERCEPTS, null, null);
      db.delete(InterceptsColumns.TABLE_NAME_INTERCEPTS_VERSION, null, null);
      // A settings JSON without an array still clears the tables, leaving zero intercepts.
      if (settings instanceof JSONArray) {
        for (int i = 0; i < settings.length(); i++) {
          JSONObject record = settings.optJSONObject(i);
          // Entries that are not objects are skipped rather than failing the whole load.
          if (record instanceof JSONObject) {
            db.insert(InterceptsColumns.TABLE_NAME_INTERCEPTS, null, toContentValues(record));
          }
        }
      }
      String version = SettingsLoader.getVersion(json);
      // Without a version the version table stays empty, so getInterceptsVersion and
      // getApplicationID both return null.
      if (version instanceof String) {
        ContentValues values = new ContentValues();
        values.put(InterceptsColumns.COLUMN_NAME_APPLICATION_ID, SettingsLoader.getApplicationID(json));
        values.put(InterceptsColumns.COLUMN_NAME_VERSION, version);
        db.insert(InterceptsColumns.TABLE_NAME_INTERCEPTS_VERSION, null, values);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Missing and null values are stored as NULL; arrays are stored as convertJSONArrayToString
   * text, which InterceptRecord reads back.
   */
  private static ContentValues toContentValues(JSONObject record) {
    ContentValues values = new ContentValues();
    for (String key : InterceptsColumns.COLUMN_VALUE_STRING_KEYS) {
      // isNull is true for a missing key and for JSON null, which optString would otherwise turn
      // into text such as an empty string, so both are stored as NULL.
      String value = record.isNull(key) ? null : record.optString(key);
      // "from" is an SQL keyword and has to be bracketed here as well.
      values.put(InterceptsColumns.COLUMN_NAME_FROM.equals(key) ? "[" + key + "]" : key, value);
    }
    for (String key : InterceptsColumns.COLUMN_VALUE_JSONARRAY_KEYS) {
      JSONArray array = record.optJSONArray(key);
      values.put(key, array instanceof JSONArray ? InterceptRecord.convertJSONArrayToString(array) : null);
    }
    return values;
  }

  public String getInterceptsVersion() {
    return getVersionColumn(InterceptsColumns.COLUMN_NAME_VERSION);
  }

  public String getApplicationID() {
    return getVersionColumn(InterceptsColumns.COLUMN_NAME_APPLICATION_ID);
  }

  private String getVersionColumn(String column) {
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(InterceptsColumns.TABLE_NAME_INTERCEPTS_VERSION,
        new String[]{column}, null, null, null, null, null, "1");
      // The limit of "1" reads just the first row, and initIntercepts inserts at most one; with no
      // version row the cursor is empty and null is returned.
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } catch (Exception e) {
      Logger.printStackTrace(e);
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public long getRecordCountIntercepts() {
    try {
      // Counts each intercept row, disabled ones included; any failure, such as a helper without a
      // context, gives 0.
      return DatabaseUtils.queryNumEntries(getReadableDatabase(), InterceptsColumns.TABLE_NAME_INTERCEPTS);
    } catch (Exception e) {
      Logger.printStackTrace(e);
      return 0L;
    }
  }

  public boolean isExistsDnis(String dnis) {
    if (!(dnis instanceof String)) {
      return false;
    }
    try {
      // Any matching row counts, disabled or not, and carrier and model are not checked;
      // searchTargetIntercepts is the stricter test.
      return DatabaseUtils.queryNumEntries(getReadableDatabase(), InterceptsColumns.TABLE_NAME_INTERCEPTS,
        InterceptsColumns.COLUMN_NAME_DNIS + " = ?", new String[]{dnis}) > 0L;
    } catch (Exception e) {
      Logger.printStackTrace(e);
      return false;
    }
  }

  /**
   * Intercept id to DNIS, for every stored intercept.
   */
  public Map<String, String> getDnisList() {
    return getDnisMap(null, null);
  }

  /**
   * Intercept id to DNIS, for the intercepts whose disable column is not "1".
   */
  public Map<String, String> getEnableDnisList() {
    // The IS NULL branch is needed because in SQL NULL <> '1' is not true, so rows with no disable
    // value would otherwise be dropped.
    return getDnisMap(InterceptsColumns.COLUMN_NAME_DISABLE + " IS NULL OR "
      + InterceptsColumns.COLUMN_NAME_DISABLE + " <> ?", new String[]{DISABLED});
  }

  private Map<String, String> getDnisMap(String selection, String[] selectionArgs) {
    // A LinkedHashMap keeps the rows in query order; if two rows share an id, the later one
    // overwrites the earlier.
    Map<String, String> map = new LinkedHashMap<>();
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(InterceptsColumns.TABLE_NAME_INTERCEPTS,
        new String[]{InterceptsColumns.COLUMN_NAME_ID, InterceptsColumns.COLUMN_NAME_DNIS},
        selection, selectionArgs, null, null, null);
      while (cursor.moveToNext()) {
        map.put(cursor.getString(0), cursor.getString(1));
      }
    } catch (Exception e) {
      // Rows read before a failure stay in the map, so the result can be partial.
      Logger.printStackTrace(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return map;
  }

  /**
   * The first stored intercept for the DNIS that InterceptRecord.checkTargetRecord accepts for
   * this carrier and model now, or null.
   */
  public InterceptRecord searchTargetIntercepts(String dnis, String carrier, String model) {
    if (!(dnis instanceof String)) {
      return null;
    }
    Cursor cursor = null;
    try {
      cursor = getReadableDatabase().query(InterceptsColumns.TABLE_NAME_INTERCEPTS, InterceptRecord.COLUMNS,
        InterceptsColumns.COLUMN_NAME_DNIS + " = ?", new String[]{dnis}, null, null, null);
      // Rows are tried in query order and the first accepted one is returned; with no ORDER BY
      // that order is whatever SQLite yields.
      while (cursor.moveToNext()) {
        InterceptRecord record = new InterceptRecord(cursor);
        if (record.checkTargetRecord(dnis, carrier, model)) {
          // Returning from inside the try still closes the cursor through the finally block.
          return record;
        }
      }
    } catch (Exception e) {
      Logger.printStackTrace(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }
}
