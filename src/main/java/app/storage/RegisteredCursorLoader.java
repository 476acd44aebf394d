package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.sync.ChangeNotifier;

import b.b.a.a.a_2;

/**
 * A loader that also subscribes to the ChangeNotifier while started, so outside changes can reach
 * it.
 */
public class RegisteredCursorLoader extends a_2 {
  public ChangeNotifier registry = null;

  @Override
  public void onStartLoading() {
    // Cached data, if any, is delivered at once before any reload.
    if (n != null) {
      deliverResult(n);
    }
    boolean takeContentChanged = takeContentChanged();

    // A reload runs only when content changed or nothing has been loaded yet.
    if (takeContentChanged || n == null) {
      forceLoad();
    }

    registry.observers.add(this);
  }

  @Override
  public void onStopLoading() {
    super.onStopLoading();
    // Unsubscribes on stop so the registry does not keep a stopped loader.
    registry.observers.remove(this);
  }

  public RegisteredCursorLoader(Context context,
                                ChangeNotifier registry,
                                SQLiteOpenHelper dbHelper, String key,
                                String[] columns) {
    super(context, dbHelper, key, columns);
    this.registry = registry;
  }
}
