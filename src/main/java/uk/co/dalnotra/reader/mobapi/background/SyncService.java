/*
 * Provides a bound service that hands out one SyncAdapter, shared by every instance through a
 * static field. The adapter is created lazily under lock, using the application context so it
 * holds no particular service.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncAdapter;

public class SyncService extends Service {
  public static SyncAdapter adapter;

  public static final Object lock = new Object();

  @Override
  public IBinder onBind(Intent intent) {
    return adapter.getSyncAdapterBinder();
  }

  @Override
  public void onCreate() {
    synchronized (lock) {
      if (adapter == null) {
        adapter = new SyncAdapter(getApplicationContext(), true);
      }
    }
  }
}
