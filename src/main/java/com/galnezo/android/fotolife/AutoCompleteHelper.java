/*
 * Keeps typed entries for one type in a SQLite table with a use count, and supplies a dropdown
 * adapter that suggests them most used first. add() raises the count of an existing entry or
 * inserts it with count 1. clean(), which getAdapter() runs first, lowers the count of entries
 * created more than 30 days ago and deletes those at 1. add() and clean() close the helper's
 * shared database handle when they finish, so each query reopens it through getReadableDatabase or
 * getWritableDatabase.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.CursorAdapter;
import android.widget.SimpleCursorAdapter;

class AutoCompleteHelper extends SQLiteOpenHelper {
  private static final String TAG = "FotolifeAutoCompleteHelper";
  private static final String DATABASE_NAME = "autocomplete.db";
  private static final int DATABASE_VERSION = 1;

  private Activity mActivity;
  /**
   * Every query and insert is filtered by this value, so helpers built with different types share
   * one table but see separate lists.
   */
  private String mType;

  AutoCompleteHelper(Activity context, String type) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);

    this.mActivity = context;
    this.mType = type;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // content is UNIQUE over the whole table rather than per type, so adding text already stored
    // under another type makes insertOrThrow throw; add() logs that and changes nothing. created
    // is set once, at insert.
    db.execSQL("CREATE TABLE autocomplete ("
        + "_id INTEGER PRIMARY KEY,type TEXT,content TEXT UNIQUE NOT NULL,"
        + "count INTEGER NOT NULL,created INTEGER NOT NULL" + ");");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Runs clean() first, so the initial cursor already reflects the decay of old entries. The
   * cursor is moved to its first row and handed to the activity to manage, and the adapter shows
   * the content column in a one-line dropdown.
   */
  public CursorAdapter getAdapter() {
    clean();

    final SQLiteDatabase db = getReadableDatabase();

    Cursor cursor = db.rawQuery("SELECT _id, content FROM autocomplete"
        + " WHERE type = ? ORDER BY count DESC", new String[] { mType });
    cursor.moveToFirst();
    mActivity.startManagingCursor(cursor);

    return new SimpleCursorAdapter(mActivity, android.R.layout.simple_dropdown_item_1line, cursor,
        new String[] { "content" }, new int[] { android.R.id.text1 }) {
      @Override
      public CharSequence convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("content"));
      }

      @Override
      public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Log.d(TAG, String.format("runQueryOnBackgroundThread: %s", constraint));
        // Typed text is a prefix match, so "ab" becomes "ab%". Empty or null input lists every
        // entry of this type, most used first. The database is asked for again, as add() and
        // clean() close the one that the helper shares.
        if (constraint != null && constraint.toString().length() != 0) {
          return getReadableDatabase().rawQuery("SELECT _id, content FROM autocomplete"
              + " WHERE type = ? AND content LIKE ? ORDER BY count DESC", new String[] { mType,
              constraint + "%" });
        } else {
          return getReadableDatabase().rawQuery("SELECT _id, content FROM autocomplete"
              + " WHERE type = ? ORDER BY count DESC", new String[] { mType });
        }
      }
    };
  }

  /**
   * Looks the entry up by type and exact content. On a match the count goes up by one, for example
   * from 2 to 3; otherwise a new row is inserted with count 1 and the current time. Any exception
   * is logged and swallowed, and the database is closed before the cursor.
   */
  public void add(String content) {
    SQLiteDatabase db = getWritableDatabase();
    Cursor cursor = db.rawQuery("SELECT _id, count FROM autocomplete"
        + " WHERE type = ? AND content = ?", new String[] { mType, content });

    ContentValues values;
    try {
      cursor.moveToFirst();
      values = new ContentValues();
      if (cursor.getCount() > 0) {
        int count = cursor.getInt(cursor.getColumnIndex("count"));
        Log.d(TAG, String.format("UPDATE %s : count: %d", content, count));

        values.put("count", count + 1);
        db.update("autocomplete", values, "_id = ?", new String[] { cursor.getString(cursor
            .getColumnIndex("_id")) });
      } else {
        Log.d(TAG, String.format("INSERT %s", content));
        values.put("type", mType);
        values.put("content", content);
        values.put("count", 1);
        values.put("created", System.currentTimeMillis());

        db.insertOrThrow("autocomplete", "type", values);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.close();
      cursor.close();
    }
  }

  /**
   * Finds this type's rows created before now minus 30 days. Each call lowers every such row by
   * one, or deletes it when its count is 1 or less. Since created never changes, an old entry with
   * count 3 is gone after three calls.
   */
  public void clean() {
    SQLiteDatabase db = getReadableDatabase();
    // The long literal keeps the product, 2,592,000,000 ms, from wrapping, as it exceeds the int
    // range.
    long time = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 30);
    Log.d(TAG, String.format("clean before: %d", time));
    Cursor cursor = db.rawQuery(
        "SELECT _id, count, content FROM autocomplete"
            + " WHERE type = ? AND created < ?", new String[] { mType, String.valueOf(time) });

    try {
      cursor.moveToFirst();
      int idIndex = cursor.getColumnIndex("_id");
      int countIndex = cursor.getColumnIndex("count");
      int contentIndex = cursor.getColumnIndex("content");
      int len = cursor.getCount();

      // Rows are read by position from the cursor taken before any change, while updates and
      // deletes go by _id.
      for (int i = 0; i < len; i++) {
        cursor.moveToPosition(i);
        int count = cursor.getInt(countIndex);
        if (count > 1) {
          Log.d(TAG, String.format("Decrement[%s] count: %d", cursor.getString(contentIndex), count));
          ContentValues values = new ContentValues();
          values.put("count", count - 1);
          db.update("autocomplete", values, "_id = ?", new String[] { cursor.getString(cursor
              .getColumnIndex("_id")) });
        } else {
          Log.d(TAG, String.format("Delete[%s] count: %d", cursor.getString(contentIndex), count));
          db.delete("autocomplete", "_id = ?", new String[] { cursor.getString(idIndex) });
        }
      }
    } finally {
      db.close();
      cursor.close();
    }
  }
}
