package app.data.sync;

import androidx.loader.content.Loader;

public class InvalidationRunnable implements Runnable {
    public final ChangeNotifier owner;

    public InvalidationRunnable(ChangeNotifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reload started observers right away, otherwise only flag their content as changed
        for (Loader observer : owner.observers) {
            observer.onContentChanged();
        }
    }
}
