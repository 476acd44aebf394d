/*
 * Does version bookkeeping at process start. It publishes the Application through a static
 * instance field and compares the version last recorded in the "reader" preferences with the
 * build's R.integer.app_version. On a downgrade or an upgrade it passes the build's value to
 * ReaderUtils.setAppVersion; equal versions do nothing.
 */
package uk.co.dalnotra.reader.core;

import android.app.Application;
import android.content.SharedPreferences;

import app.account.purchase.ReaderUtils;

import uk.velteza.wps.R;

public class BearApplication extends Application {
  public static BearApplication instance;

  @Override
  public void onCreate() {
    super.onCreate();

    instance = this;

    SharedPreferences preferences =
      getSharedPreferences("reader", MODE_PRIVATE);
    int oldVersion = preferences.getInt("app-version", 0);
    int currentVersion = getResources().getInteger(R.integer.app_version);
    
    if (oldVersion > currentVersion) {
      String message = "App downgraded from " + oldVersion +
        " to " + currentVersion;

      ReaderUtils.setAppVersion(this, currentVersion);
    }

    if (oldVersion < currentVersion) {
      // A fresh install reads 0 and counts as an upgrade. So 0 → 35 or 30 → 35 calls
      // ensureSyncAccount when the user is logged in, while 32 → 35 skips it.
      if (oldVersion < 32 && ReaderUtils.isLoggedIn(this)) {
        ReaderUtils.ensureSyncAccount(this);
      }

      ReaderUtils.setAppVersion(this, currentVersion);
    }
  }
}
