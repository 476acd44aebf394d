/*
 * Database action that calls PerformanceTable.migrateFromV16 for the publication it was built
 * with, then reports success by returning true.
 */
package app.data.sync;

import android.database.sqlite.SQLiteDatabase;

import app.manifest.Publication;

public class PerformanceMigrationTask implements InfoDatabaseHelper.DatabaseAction {

	public final Publication publication;

	public PerformanceMigrationTask(Publication publication) {
		this.publication = publication;
	}

	@Override
	public boolean execute(SQLiteDatabase db) {
		PerformanceTable.migrateFromV16(db, publication);

		return true;
	}

}
