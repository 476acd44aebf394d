package app.data.sync;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import a.n.b.b_2;

public class ChangeNotifier {
    public Runnable notifyTask = new InvalidationRunnable(this);
    public final Set<b_2> observers = new HashSet<b_2>();
    public Handler handler = new Handler(Looper.getMainLooper());
}
