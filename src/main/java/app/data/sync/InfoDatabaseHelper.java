/*
 * Owns the SQLite database holding pagemarks, progress, performance, notes, self evaluations,
 * stored texts, publications and per-publication data versions. Callers share a lazily created
 * singleton. onCreate builds the current schema, and onUpgrade walks older schemas forward one
 * version at a time, rebuilding a table by rename, create, copy and drop when a column definition
 * must change. upgradePublicationData migrates per-publication data separately, using
 * publication_data_version. Multi-statement work goes through runTransaction, which commits only
 * when its action reports success.
 */
package app.data.sync;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.manifest.Publication;
import uk.co.dalnotra.reader.core.BearApplication;

public class InfoDatabaseHelper extends SQLiteOpenHelper {

    // Current schema version; older databases are migrated step by step in onUpgrade()
    private static final int VERSION_MAJOR = 28;

    /**
     * File name of the on-disk database; the in-memory mode passes no name instead.
     */
    private static final String INFO_DB = "info.db";

    public static InfoDatabaseHelper instance;

    /**
     * A null name makes SQLiteOpenHelper open a database held only in memory. Otherwise the named
     * file is opened and brought to VERSION_MAJOR.
     */
    public InfoDatabaseHelper(Context context, boolean inMemory) {
        super(context, inMemory ? null : INFO_DB, null, VERSION_MAJOR);
    }

    /**
     * Creates the helper on the first call, always on disk and with the application instance as
     * context. Later calls return the same object, so every caller shares one helper.
     */
    public static InfoDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new InfoDatabaseHelper(BearApplication.instance, false);
        }
        return instance;
    }

    /**
     * Brings one publication's stored data up to data version 3, starting from the version read
     * from publication_data_version. -1 is treated as no record and 3 as nothing to do, and both
     * leave the data untouched. Lower versions run each step in turn, recording the new version
     * after each. For example, a publication at version 1 runs the version 2 step and then the
     * version 3 step.
     */
    public static void upgradePublicationData(Publication publication) {
        String message = "Upgrade publication data for " + publication.publicationCode + "?";
        SQLiteDatabase database = getInstance().getWritableDatabase();
        int dataVersion = PublicationTable.getDataVersion(database, publication.publicationCode);
        if (dataVersion == -1) {
            message = "No publication_data_version record for " + publication.publicationCode;
        } else if (dataVersion == 3) {
            message = "Publication data for " + publication.publicationCode + "already up-to-date";
        } else {
            try {
                if (dataVersion < 2) {
                    message = "Upgrading publication data for " + publication.publicationCode + "to version 2";
                    // The version 2 step runs as a transaction through runTransaction, and version
                    // 2 is written afterwards.
                    getInstance().runTransaction(new PerformanceMigrationTask(publication));
                    PublicationTable.setDataVersion(database, publication.publicationCode, 2);
                }
                if (dataVersion < 3) {
                    message = "Upgrading publication data for " + publication.publicationCode + "to version 3";
                    // The version 3 step runs outside a transaction here, and the recorded version
                    // moves to 3 only if it returns without throwing.
                    PerformanceTable.upgradeToDataVersion3(publication);
                    PublicationTable.setDataVersion(database, publication.publicationCode, 3);
                }
            } catch (SQLException e) {
                // An SQLException from either step stops the sequence and leaves the last recorded
                // version in place, so a later call resumes from there.
                message = "Error upgrading publication data for " + publication.publicationCode;
            }
        }
    }

    /**
     * Builds the full current schema on a fresh database. pagemarks and notes are declared inline
     * from their column enums, and the other tables come from their table classes. Created
     * timestamps default to the current Unix time in seconds.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE pagemarks( " +
            PageMarkColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PageMarkColumn.PUBLICATION_CODE + " TEXT NOT NULL, " +
            PageMarkColumn.PAGE_ID + " TEXT NOT NULL, " +
            PageMarkColumn.MARK + " INTEGER, " +
            PageMarkColumn.CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now')));");

        ProgressTable.createTable(database);
        PerformanceTable.createTable(database);

        // Has the same columns as the notes table that migrateV22 builds. needs_sync defaults to
        // 1, so new local notes are pending. The UNIQUE server_id is what lets NoteSyncAction
        // detect server notes already stored.
        database.execSQL("CREATE TABLE notes (" +
            NoteColumn.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            NoteColumn.PUBLICATION_CODE + " TEXT NOT NULL, " +
            NoteColumn.PAGE_ID + " TEXT NOT NULL," +
            NoteColumn.NOTE + " TEXT," +
            NoteColumn.CREATED + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
            NoteColumn.UPDATED + " INTEGER NULL, " +
            NoteColumn.NEEDS_SYNC + " INTEGER NOT NULL CHECK (" + NoteColumn.NEEDS_SYNC + " IN (0, 1)) DEFAULT 1, " +
            NoteColumn.SERVER_ID + " INTEGER NULL UNIQUE);");

        SelfEvaluationTable.createTable(database);

        PublicationTable.createTable(database);

        StoredTextTable.createTable(database);
    }

    /**
     * IF EXISTS lets dropAllTables name temporary migration tables that may never have been
     * created.
     */
    public static void dropTable(SQLiteDatabase database, String table) {
        database.execSQL("DROP TABLE IF EXISTS " + table + ";");
    }

    /**
     * Runs the upgrade steps in order. Each step matches the version it upgrades from and sets
     * oldVersion to the next one, so a database at 20 runs the 20, 21, 22 and later steps in
     * sequence. Any SQLException in the chain drops every table and rebuilds the current schema,
     * and the stored data is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Versions before 15 are not migrated. The database is rebuilt, and oldVersion is set
            // to VERSION_MAJOR so that no later step matches.
            if (oldVersion < 15) {
                dropAllTables(database); // Drop all tables if we know the DB was on a really early version
                onCreate(database);
                oldVersion = VERSION_MAJOR;
            }

            if (oldVersion == 15) {
                // No schema change from 15 to 16
                oldVersion = 16;
            }

            if (oldVersion == 16) {
                migrateV16(database);
                oldVersion = 17;
            }

            if (oldVersion == 17) {
                // Migrate the table to allow null page_id
                database.execSQL("ALTER TABLE progress RENAME TO progress_v17");
                // SQLite cannot change a column's nullability in place, so the old table is
                // renamed and a new one is created. In the new table page_id is nullable, and both
                // page_id and task_id are unique per publication. Rows are then copied and the old
                // table dropped.
                database.execSQL("CREATE TABLE progress (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " publication_code TEXT NOT NULL," +
                        " chapter_id TEXT NOT NULL," +
                        " page_id TEXT NULL," +
                        " task_id TEXT NULL," +
                        " is_completed INTEGER NOT NULL CHECK (is_completed IN (0, 1)) DEFAULT 1," +
                        " is_uploaded INTEGER NOT NULL CHECK (is_uploaded IN (0, 1)) DEFAULT 0," +
                        " created INTEGER NOT NULL DEFAULT (strftime('%s','now'))," +
                        " UNIQUE(publication_code, page_id)," +
                        " UNIQUE(publication_code, task_id));"
                );
                // Copying _id keeps row ids stable. A row that breaks one of the new UNIQUE pairs
                // fails the insert, which sends the upgrade into the catch that rebuilds
                // everything.
                database.execSQL("INSERT INTO progress (" +
                        "_id, " +
                        "publication_code, " +
                        "chapter_id, " +
                        "page_id, " +
                        "task_id, " +
                        "is_completed, " +
                        "is_uploaded, " +
                        "created) " +
                    "SELECT " +
                        "_id, " +
                        "publication_code, " +
                        "chapter_id, " +
                        "page_id, " +
                        "task_id, " +
                        "is_completed, " +
                        "is_uploaded, " +
                        "created " +
                    "FROM progress_v17;");
                database.execSQL("DROP TABLE progress_v17");
                oldVersion = 18;
            }

            if (oldVersion == 18) {
                // Add purchase columns to publications table
                database.execSQL("ALTER TABLE publications RENAME TO publications_v18");
                // Same rebuild as the progress step, adding purchase_id, price and
                // purchase_status. purchase_status is NOT NULL with no default, so the copy must
                // supply a value.
                database.execSQL("CREATE TABLE publications (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " code TEXT NOT NULL UNIQUE," +
                        " title TEXT NOT NULL," +
                        " subtitle TEXT NULL," +
                        " description TEXT NULL," +
                        " version INTEGER NULL," +
                        " server_version INTEGER NULL," +
                        " download_id INTEGER NULL," +
                        " download_status INTEGER NULL," +
                        " progress_metric INTEGER NULL," +
                        " performance_metric INTEGER NULL," +
                        "purchase_id TEXT NULL," +
                        "price TEXT NULL," +
                        "purchase_status INTEGER NOT NULL);"
                );
                // Existing publications get a null purchase id and price, and a purchase_status of
                // 10.
                database.execSQL("INSERT INTO publications (" +
                        "_id, " +
                        "code, " +
                        "title, " +
                        "subtitle, " +
                        "description, " +
                        "version, " +
                        "server_version, " +
                        "download_id, " +
                        "download_status, " +
                        "progress_metric, " +
                        "performance_metric, " +
                        "purchase_id, " +
                        "price, " +
                        "purchase_status) " +
                    "SELECT " +
                        "_id, " +
                        "code, " +
                        "title, " +
                        "subtitle, " +
                        "description, " +
                        "version, " +
                        "server_version, " +
                        "download_id, " +
                        "download_status, " +
                        "progress_metric, " +
                        "performance_metric, " +
                        "NULL, " + // purchase_id
                        "NULL, " + // price
                        "10 " + // purchase_status
                    "FROM publications_v18;"
                );
                database.execSQL("DROP TABLE publications_v18");
                oldVersion = 19;
            }

            if (oldVersion == 19) {
                // Add long description column to publications table
                database.execSQL("ALTER TABLE publications ADD COLUMN long_description TEXT NULL;");
                oldVersion = 20;
            }

            if (oldVersion == 20) {
                // migrateV20 adds the per-publication sync counters and collapses the performance
                // history to one row per quiz.
                migrateV20(database);
                oldVersion = 21;
            }

            if (oldVersion == 21) {
                // Rebuild the publications table with a sort_title column
                database.execSQL("ALTER TABLE publications RENAME TO publications_v21");

                // sort_title is NOT NULL with no default, and ADD COLUMN cannot add such a column,
                // which is why the table is rebuilt.
                database.execSQL("CREATE TABLE publications (" +
                        " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        " code TEXT NOT NULL UNIQUE," +
                        " title TEXT NOT NULL," +
                        " subtitle TEXT NULL," +
                        " description TEXT NULL," +
                        " version INTEGER NULL," +
                        " server_version INTEGER NULL," +
                        " download_id INTEGER NULL," +
                        " download_status INTEGER NULL," +
                        " progress_metric INTEGER NULL," +
                        " performance_metric INTEGER NULL," +
                        "purchase_id TEXT NULL," +
                        "price TEXT NULL," +
                        "purchase_status INTEGER NOT NULL," +
                        "long_description TEXT NULL," +
                        "progress_sync_num INTEGER NOT NULL DEFAULT 0," +
                        "performance_sync_num INTEGER NOT NULL DEFAULT 0," +
                        "self_evaluation_sync_num INTEGER NOT NULL DEFAULT 0," +
                        " sort_title TEXT NOT NULL);"
                );
                // The shared columns are listed once, so INSERT and SELECT keep the same order.
                // sort_title is appended on both sides and filled from title.
                String v21Columns = "_id, code, title, subtitle, description, version, server_version, download_id,"
                        + " download_status, progress_metric, performance_metric, purchase_id, price, purchase_status,"
                        + " long_description, progress_sync_num, performance_sync_num, self_evaluation_sync_num";
                // The new sort_title starts as the title.
                database.execSQL("INSERT INTO publications (" + v21Columns + ", sort_title) SELECT " + v21Columns
                        + ", title FROM publications_v21;");
                database.execSQL("DROP TABLE publications_v21");
                oldVersion = 22;
            }

        // migrateV22 adds stored_texts and new sync columns, and rebuilds notes with the updated,
        // needs_sync and server_id columns.
        if (oldVersion == 22) {
            migrateV22(database);
            oldVersion = 23;
        }

        if (oldVersion == 23) {
            database.execSQL("ALTER TABLE publications ADD COLUMN status_message TEXT NULL;");
            oldVersion = 24;
        }

        if (oldVersion == 24) {
            database.execSQL("ALTER TABLE publications ADD COLUMN completeness INTEGER NOT NULL DEFAULT 101");
            oldVersion = 25;
        }

        if (oldVersion == 25) {
            // Every existing row starts at 0 and is then flagged when more than one attempt is
            // unsynced. For example, unsynced_attempts 2 gives 1, and unsynced_attempts 1 stays 0.
            database.execSQL("ALTER TABLE performance ADD COLUMN score_needs_sync INTEGER NOT NULL CHECK (score_needs_sync IN (0, 1)) DEFAULT 0");
            database.execSQL("UPDATE performance SET score_needs_sync = 1 WHERE unsynced_attempts > 1");
            oldVersion = 26;
        }

        if (oldVersion == 26) {
            // Both columns are limited to fixed values, so existing publications start with
            // is_favourite 0 and reason 201.
            database.execSQL("ALTER TABLE publications ADD COLUMN is_favourite INTEGER NOT NULL CHECK (is_favourite IN (0, 1)) DEFAULT 0");
            database.execSQL("ALTER TABLE publications ADD COLUMN favourite_needs_sync_reason INTEGER NOT NULL CHECK (favourite_needs_sync_reason IN (201, 202, 203)) DEFAULT 201");
            oldVersion = 27;
        }

        if (oldVersion == 27) {
            // Last step: the score is nullable and must lie between 0 and 100. oldVersion is not
            // advanced because no later step follows.
            database.execSQL("ALTER TABLE publications ADD COLUMN main_test_score INTEGER NULL CHECK (main_test_score >= 0 AND main_test_score <= 100)");
        }

        } catch (SQLException e) {
            // A failed step falls back to an empty current schema, and all earlier data is gone.
            dropAllTables(database);
            onCreate(database);
        }
    }


    /**
     * Drops every live table plus the temporary tables left by the rename-and-copy migrations, so
     * a rebuild after a failure part way through starts empty.
     */
    public final void dropAllTables(SQLiteDatabase database) {
        dropTable(database, "pagemarks");
        dropTable(database, "progress");
        dropTable(database, "performance");
        dropTable(database, "notes");
        dropTable(database, "self_evaluation");
        dropTable(database, "stored_texts");
        dropTable(database, "publications");
        dropTable(database, "publication_data_version");
        dropTable(database, "performance_v16");
        dropTable(database, "progress_v17");
        dropTable(database, "publications_v18");
        dropTable(database, "performance_v20");
        dropTable(database, "publications_v21");
        dropTable(database, "notes_v22");
    }

    /**
     * Removes one publication's data in a single transaction through PublicationCleanupTask; the
     * success flag is not passed back.
     */
    public static void deletePublicationData(Publication publication) {
        getInstance().runTransaction(new PublicationCleanupTask(publication));
    }

    /**
     * Upgrade from 16: the old performance table is renamed to performance_v16 and an empty
     * performance table is created. publication_data_version is then created and seeded, including
     * codes still in performance_v16.
     */
    public final void migrateV16(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE performance RENAME TO performance_v16");
        database.execSQL("CREATE TABLE performance (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " publication_code TEXT NOT NULL," +
                " quiz_id TEXT NOT NULL," +
                " score INTEGER NOT NULL," +
                " max_score INTEGER NOT NULL," +
                " created INTEGER NOT NULL DEFAULT (strftime('%s','now'))," +
                " is_uploaded INTEGER NOT NULL CHECK (is_uploaded IN (0, 1)) DEFAULT 0" +
                ");"
        );

        database.execSQL("CREATE TABLE publication_data_version (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "publication_code TEXT NOT NULL UNIQUE," +
                "data_version INTEGER NOT NULL);"
        );

        // Record data version 1 for every publication code already present in the database
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT code, 1 FROM publications");
        // INSERT OR IGNORE combined with the UNIQUE publication_code gives each code exactly one
        // row at version 1. For example, a code found in both publications and notes is inserted
        // once.
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM pagemarks");
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM progress");
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM performance");
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM performance_v16");
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM notes");
        database.execSQL("INSERT OR IGNORE into publication_data_version (publication_code, data_version) SELECT DISTINCT publication_code, 1 FROM self_evaluation");

    }

    /**
     * Upgrade from 20: adds three per-publication sync counters starting at 0, collapses
     * performance to one row per publication and quiz, and gives self evaluations an updated time.
     */
    public final void migrateV20(SQLiteDatabase database) {
        // Add columns for tracking each publications pending requests for data sync
        database.execSQL("ALTER TABLE publications ADD COLUMN progress_sync_num INTEGER NOT NULL DEFAULT 0;");
        database.execSQL("ALTER TABLE publications ADD COLUMN performance_sync_num INTEGER NOT NULL DEFAULT 0;");
        database.execSQL("ALTER TABLE publications ADD COLUMN self_evaluation_sync_num INTEGER NOT NULL DEFAULT 0;");

        // Add a field for tracking the number of unsynced score attempts,
        // plus a field for the time the last score was recorded
        database.execSQL("ALTER TABLE performance RENAME TO performance_v20;");
        database.execSQL("CREATE TABLE performance (" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " publication_code TEXT NOT NULL," +
                " quiz_id TEXT NOT NULL," +
                " score INTEGER NOT NULL," +
                " max_score INTEGER NOT NULL," +
                " unsynced_attempts INTEGER NOT NULL," +
                " updated INTEGER NULL," +
                "UNIQUE(publication_code, quiz_id)" +
                ");"
        );
        // For each publication and quiz, the inner query counts rows with is_uploaded 0 and finds
        // the highest _id. Joining back on that _id takes the latest row's score, max score and
        // created time. For example, rows 4, 7 and 9 with is_uploaded 1, 0 and 0 become one row
        // with unsynced_attempts 2, row 9's scores, and updated set to row 9's created.
        database.execSQL("INSERT INTO performance" +
                " (publication_code, quiz_id, score, max_score, unsynced_attempts, updated) " +
                "SELECT publication_code, quiz_id, score, max_score, unsynced_attempts, created FROM" +
                " (SELECT sum(1 - is_uploaded) AS unsynced_attempts, max(_id) AS last_record FROM performance_v20 GROUP BY publication_code, quiz_id)" +
                " performance_lr INNER JOIN performance_v20 AS performance_scores" +
                " ON (performance_lr.last_record = performance_scores._id);");
        database.execSQL("DROP TABLE performance_v20");

        // Add a new field for tracking when the user last recorded a self eval score
        database.execSQL("ALTER TABLE self_evaluation ADD COLUMN updated INTEGER NULL;");
        // Existing evaluations take their creation time as their last update time.
        database.execSQL("UPDATE self_evaluation SET updated = created");

    }

    /**
     * Upgrade from 22: creates stored_texts and adds sync counters and the conversion flag to
     * publications. It then rebuilds notes to add updated, needs_sync and server_id.
     */
    public final void migrateV22(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE stored_texts (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "publication_code TEXT NOT NULL, " +
            "key TEXT NOT NULL, " +
            "value TEXT NULL, " +
            "updated INTEGER NULL, " +
            "needs_sync INTEGER NOT NULL CHECK (needs_sync IN (0, 1)) DEFAULT 0, " +
            "UNIQUE(publication_code, key));");

        // Add column for tracking each publication's requests for stored text sync, and initialise all to 0
        database.execSQL("ALTER TABLE publications ADD COLUMN text_sync_num INTEGER NOT NULL DEFAULT 0;");

        // Add column for tracking mark which publications have had existing app key value stored text converted to DB table records, and initialise all to false
        database.execSQL("ALTER TABLE publications ADD COLUMN has_converted_stored_text INTEGER NOT NULL CHECK (has_converted_stored_text IN (0, 1)) DEFAULT 0;");

        // Add column for tracking each publication's requests for notes sync, and initialise all to 0
        database.execSQL("ALTER TABLE publications ADD COLUMN note_sync_num INTEGER NOT NULL DEFAULT 0;");


        // Migrate the notes table to have an optional updated time column
        database.execSQL("ALTER TABLE notes RENAME TO notes_v22");

        // The copy below lists neither _id, needs_sync nor server_id. Migrated notes therefore get
        // new ids, needs_sync 1 and a null server_id, so all of them are pending sync.
        database.execSQL("CREATE TABLE notes (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "publication_code TEXT NOT NULL, " +
                        "page_id TEXT NOT NULL, " +
                        "note TEXT, " +
                        "created INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
                        "updated INTEGER NULL, " +
                        "needs_sync INTEGER NOT NULL CHECK (needs_sync IN (0, 1)) DEFAULT 1, " +
                        "server_id INTEGER NULL UNIQUE );");

        // Copy the note data back into the new table, setting "updated" column equal to the current created values
        database.execSQL("INSERT INTO notes" +
                " (publication_code, page_id, note, created, updated) " +
                "SELECT publication_code, page_id, note, created, created AS updated " +
                "FROM notes_v22");

        database.execSQL("DROP TABLE notes_v22");

    }

    /**
     * Runs the action inside one transaction on the writable database. The transaction is marked
     * successful only when the action returns true. endTransaction in finally then commits, or
     * rolls back on false or on an exception, and the exception still reaches the caller.
     */
    public boolean runTransaction(DatabaseAction action) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            boolean success = action.execute(db);
            if (success) {
                db.setTransactionSuccessful();
            }
            return success;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unit of work for runTransaction. Returning false rolls back everything it did on db.
     */
    public interface DatabaseAction {
        boolean execute(SQLiteDatabase db);
    }

}
