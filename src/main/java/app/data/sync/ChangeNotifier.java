/*
 * Keeps the loaders to invalidate, a handler on the main looper and the runnable posted there to
 * notify them after writes.
 */
package app.data.sync;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import androidx.loader.content.Loader;

public class ChangeNotifier {
    public Runnable notifyTask = new InvalidationRunnable(this);
    public final Set<Loader> observers = new HashSet<Loader>();
    public Handler handler = new Handler(Looper.getMainLooper());
}
