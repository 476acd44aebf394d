package sqliteloader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Stand-in for the outside SQLite cursor loader library that RegisteredCursorLoader extends: it runs
 * one raw query on the helper's readable database in the background and keeps the last cursor.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
  public final SQLiteOpenHelper dbHelper;
  public final String sql;
  public final String[] args;
  /** The last cursor delivered. */
  public Cursor lastCursor;

  public SQLiteCursorLoader(Context context, SQLiteOpenHelper dbHelper, String sql, String[] args) {
    super(context);
    this.dbHelper = dbHelper;
    this.sql = sql;
    this.args = args;
  }

  /**
   * Unlike the library's loader, startLoading here neither loads nor redelivers; forceLoad must
   * run this.
   */
  @Override
  public Cursor loadInBackground() {
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args);
    cursor.getCount();
    return cursor;
  }

  @Override
  public void deliverResult(Cursor cursor) {
    if (isReset()) {
      if (cursor != null) {
        cursor.close();
      }
      return;
    }
    Cursor old = lastCursor;
    lastCursor = cursor;
    if (isStarted()) {
      super.deliverResult(cursor);
    }
    if (old != null && old != cursor && !old.isClosed()) {
      old.close();
    }
  }

  @Override
  public void onStopLoading() {
    cancelLoad();
  }

  @Override
  public void onReset() {
    super.onReset();
    onStopLoading();
    if (lastCursor != null && !lastCursor.isClosed()) {
      lastCursor.close();
    }
    lastCursor = null;
  }
}
