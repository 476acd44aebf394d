package app.data.sync;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Loader base that caches the last delivered value and is registered with the
 * gateway's change notifier while started.
 * @param <D> Data type
 */
public abstract class StoreLiveData<D> extends a.n.b.a_2<D> {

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
	public void b(D value) {
		// Values delivered after the loader is reset are dropped and not cached.
		if (e)
			return;
		this.value = value;

		if (c_4) {
			if (b_4 != null)
				((a.n.a.b_2.a_2) b_4).a(this, value);
		}
	}

	@Override
	public void f() {
		registry.observers.remove(this);
		value = null;
	}

	@Override
	public void g() {
		if (value != null && !e) {
			if (c_4) {
				if (b_4 != null)
					((a.n.a.b_2.a_2) b_4).a(this, value);
			}
		}
		// Registration comes after the cached value is redelivered, so a change arriving during
		// start is still picked up.
		registry.observers.add(this);
		boolean dirty = f_3;
		f_3 = false;
		g |= dirty;
		// A fresh load is started when content changed while stopped or when nothing has been
		// cached yet.
		if (dirty || value == null) {
			e();
		}
	}
}
