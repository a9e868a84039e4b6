/*
 * SQLite DDL strings and column names for two tables: an intercepts table with one row per unique
 * text id, and a version table holding version strings with an application id. Every column is
 * declared TEXT, so numbers, flags and dates are all stored as strings. The create statements use
 * IF NOT EXISTS and the drop statements use IF EXISTS, so each can run repeatedly without error,
 * and a drop followed by a create yields an empty table. The nested column class also splits the
 * intercepts columns into two key arrays, named for plain-string values and JSON-array values.
 */
package jp.co.quadenia.mobileselectsdk.database;

public final class InterceptsSchema {

  /**
   * The id column is UNIQUE NOT NULL, so inserting a second row with an existing id fails unless
   * the statement uses a conflict clause. Carrier, both device-type columns, from, until and the
   * last two flag columns hold NULL when an insert omits them.
   */
  public static final String SQL_CREATE_INTERCEPTS_ENTRIES =
    "CREATE TABLE IF NOT EXISTS " + InterceptsColumns.TABLE_NAME_INTERCEPTS + " ("
      + InterceptsColumns.COLUMN_NAME_ID + " TEXT UNIQUE NOT NULL,"
      + InterceptsColumns.COLUMN_NAME_APPLICATION_ID + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_INTERCEPT_GROUP_ID + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_CARRIER + " TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_CORPORATE_ID + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DNIS + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DEVICE_TYPE + " TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_EXCEPTION_DEVICE_TYPE + " TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_ACTION + " TEXT,"
      // "from" is an SQL keyword and has to be quoted
      + "[" + InterceptsColumns.COLUMN_NAME_FROM + "] TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_UNTIL + " TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_PERMIT + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DISPLAY_DISABLE + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DISPLAY_DISABLE_NOT + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_PERMIT_MESSAGE + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DOWNLOAD_TIMEOUT + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DESCRIBE + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_OUTPUT_DATE + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_UPDATED + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_INSERTED + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DISABLE + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_DISPLAY_APP_INTRODUCTION + " TEXT DEFAULT NULL,"
      + InterceptsColumns.COLUMN_NAME_CAN_GET_USER_PHONE_NUMBER + " TEXT DEFAULT NULL)";

  /**
   * Dropping discards every stored intercept row; running SQL_CREATE_INTERCEPTS_ENTRIES afterwards
   * recreates the table empty.
   */
  public static final String SQL_DELETE_INTERCEPTS_ENTRIES =
    "DROP TABLE IF EXISTS " + InterceptsColumns.TABLE_NAME_INTERCEPTS;

  /**
   * version is UNIQUE NOT NULL, so one version string can appear in at most one row, while
   * application_id may repeat or be null.
   */
  public static final String SQL_CREATE_INTERCEPTS_VERSION_ENTRIES =
    "CREATE TABLE IF NOT EXISTS " + InterceptsColumns.TABLE_NAME_INTERCEPTS_VERSION + " ("
      + InterceptsColumns.COLUMN_NAME_APPLICATION_ID + " TEXT,"
      + InterceptsColumns.COLUMN_NAME_VERSION + " TEXT UNIQUE NOT NULL)";

  public static final String SQL_DELETE_INTERCEPTS_VERSION_ENTRIES =
    "DROP TABLE IF EXISTS " + InterceptsColumns.TABLE_NAME_INTERCEPTS_VERSION;

  /**
   * These names are used both as SQL identifiers in the statements above and as keys elsewhere.
   * Changing a value renames the column in new tables only; a table that already exists keeps its
   * old name until it is dropped and recreated.
   */
  public static class InterceptsColumns {
    public static final String TABLE_NAME_INTERCEPTS = "intercepts";
    public static final String TABLE_NAME_INTERCEPTS_VERSION = "intercepts_version";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_APPLICATION_ID = "application_id";
    public static final String COLUMN_NAME_INTERCEPT_GROUP_ID = "intercept_group_id";
    public static final String COLUMN_NAME_CARRIER = "carrier";
    public static final String COLUMN_NAME_CORPORATE_ID = "corporateid";
    public static final String COLUMN_NAME_DNIS = "dnis";
    public static final String COLUMN_NAME_DEVICE_TYPE = "device_type";
    public static final String COLUMN_NAME_EXCEPTION_DEVICE_TYPE = "exception_device_type";
    public static final String COLUMN_NAME_ACTION = "action";
    /**
     * This is an SQL reserved word, so any hand-written SQL that names this column must bracket or
     * quote it, as the create statement does.
     */
    public static final String COLUMN_NAME_FROM = "from";
    public static final String COLUMN_NAME_UNTIL = "until";
    public static final String COLUMN_NAME_PERMIT = "permit";
    public static final String COLUMN_NAME_DISPLAY_DISABLE = "displayDisable";
    public static final String COLUMN_NAME_DISPLAY_DISABLE_NOT = "displayDisableNot";
    public static final String COLUMN_NAME_PERMIT_MESSAGE = "permitMessage";
    public static final String COLUMN_NAME_DOWNLOAD_TIMEOUT = "download_timeout";
    public static final String COLUMN_NAME_DESCRIBE = "describe";
    public static final String COLUMN_NAME_OUTPUT_DATE = "output_date";
    public static final String COLUMN_NAME_UPDATED = "updated";
    public static final String COLUMN_NAME_INSERTED = "inserted";
    public static final String COLUMN_NAME_DISABLE = "disable";
    public static final String COLUMN_NAME_DISPLAY_APP_INTRODUCTION =
      "displayAppIntroduction";
    public static final String COLUMN_NAME_CAN_GET_USER_PHONE_NUMBER =
      "canGetUserPhoneNumber";

    public static final String COLUMN_NAME_VERSION = "version";
    public static final String COLUMN_NAME_SETTINGS = "settings";

    /**
     * These twenty names and the three in COLUMN_VALUE_JSONARRAY_KEYS together list each of the 23
     * intercepts-table columns exactly once. A column added to the create statement but placed in
     * neither array breaks that one-to-one split.
     */
    public static final String[] COLUMN_VALUE_STRING_KEYS = {
      COLUMN_NAME_ID, COLUMN_NAME_APPLICATION_ID,
      COLUMN_NAME_INTERCEPT_GROUP_ID, COLUMN_NAME_CORPORATE_ID,
      COLUMN_NAME_DNIS, COLUMN_NAME_ACTION, COLUMN_NAME_FROM, COLUMN_NAME_UNTIL,
      COLUMN_NAME_PERMIT, COLUMN_NAME_DISPLAY_DISABLE, COLUMN_NAME_DISPLAY_DISABLE_NOT,
      COLUMN_NAME_PERMIT_MESSAGE, COLUMN_NAME_DOWNLOAD_TIMEOUT, COLUMN_NAME_DESCRIBE,
      COLUMN_NAME_OUTPUT_DATE, COLUMN_NAME_UPDATED, COLUMN_NAME_INSERTED,
      COLUMN_NAME_DISABLE, COLUMN_NAME_DISPLAY_APP_INTRODUCTION,
      COLUMN_NAME_CAN_GET_USER_PHONE_NUMBER
    };

    /**
     * These are the three columns left out of the string list, and all three default to NULL in
     * the table.
     */
    public static final String[] COLUMN_VALUE_JSONARRAY_KEYS = {
      COLUMN_NAME_CARRIER, COLUMN_NAME_DEVICE_TYPE, COLUMN_NAME_EXCEPTION_DEVICE_TYPE
    };
  }
}
