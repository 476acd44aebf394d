package app.data.sync;

import a.n.b.b_2;

public class InvalidationRunnable implements Runnable {
    public final ChangeNotifier owner;

    public InvalidationRunnable(ChangeNotifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reload started observers right away, otherwise only flag their content as changed
        for (b_2 observer : owner.observers) {
            if (observer.c_4) {
                observer.e();
            } else {
                observer.f_3 = true;
            }
        }
    }
}
