/*
 * Provides a SQLite cursor loader that is in a ChangeNotifier's observers list only while it is
 * started. When started, it hands back any cached cursor at once and reloads only when the content
 * has changed or nothing is cached yet.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.sync.ChangeNotifier;

import sqliteloader.SQLiteCursorLoader;

public class RegisteredCursorLoader extends SQLiteCursorLoader {
  public ChangeNotifier registry = null;

  @Override
  public void onStartLoading() {
    if (lastCursor != null) {
      deliverResult(lastCursor);
    }
    // takeContentChanged also clears the pending-change flag, so one change triggers one reload.
    boolean takeContentChanged = takeContentChanged();

    if (takeContentChanged || lastCursor == null) {
      forceLoad();
    }

    // registry must be set before start, because both start and stop dereference it.
    registry.observers.add(this);
  }

  @Override
  public void onStopLoading() {
    super.onStopLoading();
    registry.observers.remove(this);
  }

  public RegisteredCursorLoader(Context context,
                                ChangeNotifier registry,
                                SQLiteOpenHelper dbHelper, String sql,
                                String[] args) {
    super(context, dbHelper, sql, args);
    this.registry = registry;
  }
}
