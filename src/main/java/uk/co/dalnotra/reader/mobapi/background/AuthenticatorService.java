/*
 * Provides a bound service that hands out a SyncAuthenticator's binder. The authenticator is built
 * in onCreate, which Android runs before onBind, so onBind finds it set.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncAuthenticator;

public class AuthenticatorService extends Service {
  public SyncAuthenticator authenticator;

  public AuthenticatorService() { }
  
  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

  @Override
  public void onCreate() {
    authenticator = new SyncAuthenticator(this);
  }
}
