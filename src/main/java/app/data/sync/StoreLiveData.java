package app.data.sync;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Loader base that caches the last delivered value and is registered with the
 * gateway's change notifier while started.
 * @param <D> Data type
 */
public abstract class StoreLiveData<D> extends androidx.loader.content.AsyncTaskLoader<D> {

	/**
	 * The loader adds itself to this observer set while started, so change notifications can mark
	 * it for reload.
	 */
	public ChangeNotifier registry;
	public D value;

	public StoreLiveData(DatabaseGateway gateway) {
		super(BearApplication.instance);
		registry = gateway.notifier;
	}

	@Override
	public void deliverResult(D value) {
		// Values delivered after the loader is reset are dropped and not cached.
		if (isReset())
			return;
		this.value = value;

		if (isStarted()) {
			super.deliverResult(value);
		}
	}

	@Override
	public void onReset() {
		registry.observers.remove(this);
		value = null;
	}

	@Override
	public void onStartLoading() {
		if (value != null && !isReset()) {
			if (isStarted()) {
				super.deliverResult(value);
			}
		}
		// Registration comes after the cached value is redelivered, so a change arriving during
		// start is still picked up.
		registry.observers.add(this);
		boolean dirty = takeContentChanged();
		// A fresh load is started when content changed while stopped or when nothing has been
		// cached yet.
		if (dirty || value == null) {
			forceLoad();
		}
	}
}
