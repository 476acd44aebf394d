/*
 * Keeps one row per publication and quiz with the latest score, its maximum, a count of unsynced
 * attempts and a flag marking a score that still has to be uploaded. Schema creation, the one-off
 * copy from performance_v16 and pruning work on a SQLiteDatabase passed in by the caller. Reads
 * and score saving go through a shared gateway that getInstance creates on first use. Every read
 * selects the columns in COLUMNS order, so cursor positions match Column ordinals, and readRecord
 * relies on that when it rejects rows whose quiz is neither an assessment nor tracked. saveScore
 * clamps the score, records it in a gateway transaction and then triggers a performance
 * recomputation.
 */
package app.data.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;
import app.manifest.PublicationHost;
import app.manifest.PublicationStructure;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the performance table: schema, migration from the v16 layout, reads, pruning and score
 * submission, backed by one lazily created DatabaseGateway.
 */
public class PerformanceTable {
    /**
     * Null until the first getInstance call. Because the field is public, it can also be assigned
     * directly.
     */
    public static DatabaseGateway instance;

    /**
     * count is the cursor's total row count, not a tally of attempts. With the UNIQUE key on
     * publication and quiz, the cursor from getLatestSummary holds a single row, so count is 1.
     */
    public static class AttemptSummary {
        public int count;
        public int score;
        public int maxScore;

        /**
         * The cursor must already be positioned on a row, with its columns in COLUMNS order.
         */
        public AttemptSummary(Cursor cursor) {
            this.count = cursor.getCount();
            this.score = cursor.getInt(Column.SCORE.ordinal());
            this.maxScore = cursor.getInt(Column.MAX_SCORE.ordinal());
        }
    }

    /**
     * One table row together with the quiz options it was validated against. updated is null when
     * the column is NULL.
     */
    public static class Record {
        public long id;
        public String publicationCode;
        public String quizId;
        public int score;
        public int maxScore;
        public int unsyncedAttempts;
        public boolean scoreNeedsSync;
        public Integer updated;
        public PublicationStructure.Options quizInfo;

        public Record(long id, String publicationCode, String quizId,
                      int score, int maxScore, int unsyncedAttempts, Integer updated, PublicationStructure.Options quizInfo, boolean scoreNeedsSync) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.quizId = quizId;
            this.score = score;
            this.maxScore = maxScore;
            this.unsyncedAttempts = unsyncedAttempts;
            this.updated = updated;
            this.quizInfo = quizInfo;
            this.scoreNeedsSync = scoreNeedsSync;
        }
    }

    /**
     * Declaration order must match COLUMNS, because the cursor readers index columns by ordinal.
     * toString returns the SQL name, so a constant concatenated into SQL produces the column name.
     */
    public enum Column {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        QUIZ_ID("quiz_id"),
        SCORE("score"),
        MAX_SCORE("max_score"),
        UNSYNCED_ATTEMPTS("unsynced_attempts"),
        UPDATED("updated"),
        SCORE_NEEDS_SYNC("score_needs_sync");

        public String columnName;

        Column(String text) {
            this.columnName = text;
        }

        @Override
        public String toString() {
            return this.columnName;
        }
    }

    /**
     * The UNIQUE pair limits each quiz to one row per publication, and score_needs_sync only
     * accepts 0 or 1.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + "performance" + " ( " +
            Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Column.PUBLICATION_CODE + " TEXT NOT NULL, " +
            Column.QUIZ_ID + " TEXT NOT NULL, " +
            Column.SCORE + " INTEGER NOT NULL, " +
            Column.MAX_SCORE + " INTEGER NOT NULL, " +
            Column.UNSYNCED_ATTEMPTS + " INTEGER NOT NULL, " +
            Column.UPDATED + " INTEGER NULL, " +
            Column.SCORE_NEEDS_SYNC + " INTEGER NOT NULL CHECK (" + Column.SCORE_NEEDS_SYNC + " IN (0, 1)) DEFAULT 0, " +
            "UNIQUE(" + Column.PUBLICATION_CODE + ", " + Column.QUIZ_ID + "));");
    }

    /**
     * Does nothing unless performance_v16 exists. Each chapter with a quiz id becomes one row
     * built from that chapter's newest old row. Afterwards, all of this publication's old rows are
     * removed.
     */
    public static void migrateFromV16(SQLiteDatabase db, Publication publication) {
        Cursor cursor = db.query(
            "sqlite_master",
            null,
            "type='table' AND name='" + "performance_v16" + "'",
            null,
            null,
            null,
            null,
            null
        );
        // moveToFirst is true only when sqlite_master returned a row, that is, when the old table
        // exists.
        boolean tableExists = false;
        try {
            tableExists = cursor.moveToFirst();
        }
        finally {
            cursor.close();
        }
        if (!tableExists) {
            return;
        }

        // If multiple records had the same quizId, we want to take values from the latest
        // We also need a count of unsynced records, so we take that from a separate query
        SQLiteStatement insert = db.compileStatement("INSERT INTO performance (" +
                "publication_code, " +
                "quiz_id, " +
                "score, " +
                "max_score, " +
                "unsynced_attempts, " +
                "updated, " +
                "score_needs_sync) " +

            "SELECT " +
              "publication_code, " +
              "?, " +
              "score, " +
              "max_score, " +
              "unsynced_attempts, " +
              "created, " +
              "1 - performance_scores.is_uploaded " +

            "FROM (SELECT sum(1 - is_uploaded) AS unsynced_attempts, max(_id) AS last_record FROM performance_v16 " +
              "WHERE publication_code = ? AND chapter_id = ?) performance_lr " +
            "INNER JOIN performance_v16 AS performance_scores " +
              "ON (performance_lr.last_record = performance_scores._id);");

        // Chapters without an assessmentQuizId have no quiz id to store and are skipped; their old rows are
        // still deleted below.
        for (PublicationStructure chapter : publication.getChapters()) {
            String quizId = chapter.assessmentQuizId;
            if (quizId == null) {
                continue;
            }

            // The first parameter is the quiz id in the select list, and the next two filter the
            // subquery. Example: old rows _id 5 (is_uploaded 1) and _id 9 (is_uploaded 0) give
            // unsynced_attempts 1, the score and max_score of row 9, and score_needs_sync 1.
            insert.bindString(1, quizId);
            insert.bindString(2, publication.publicationCode);
            insert.bindString(3, chapter.identifier);
            // For a chapter with no old rows, the aggregate subquery still yields one row, but its
            // last_record is NULL, so the join matches nothing and no row is inserted.
            insert.executeInsert();
        }
        insert.close();

        // Deletes this publication's rows whether or not each chapter produced a new row.
        db.delete("performance_v16", "publication_code = ?", new String[] { publication.publicationCode });

        SQLiteStatement count = db.compileStatement("SELECT COUNT(*) FROM performance_v16");
        long remaining = count.simpleQueryForLong();
        count.close();
        // The table is dropped only once no publication has rows left in it, so other publications
        // can still migrate later.
        if (remaining == 0) {
            db.execSQL("DROP TABLE performance_v16");
        }
    }

    /**
     * The loader covers every row of the publication, including rows that readRecord would reject.
     */
    public static Loader<Cursor> createQuery(Publication publication) {
        return getInstance().createLoader(
            buildQuery(
                String.format("%s = ?", Column.PUBLICATION_CODE.columnName)
            ),
            new String[] { publication.publicationCode });
    }

    /**
     * Returns null when the publication has no row for the quiz.
     */
    public static AttemptSummary getLatestSummary(Publication publication, String quizId) {
        String whereClause = String.format("%s = ? AND %s = ?", Column.PUBLICATION_CODE.columnName, Column.QUIZ_ID.columnName);
        // Starts with a space because it is appended directly after the where clause.
        String sort = " ORDER BY " + Column.ID.toString() + " DESC";
        String[] conditionArgs = new String[]{publication.publicationCode, quizId};

        Cursor cursor = getInstance().rawQuery(
            buildQuery(whereClause + sort),
            conditionArgs
        );

        try {
            if (cursor.moveToFirst()) {
                return new AttemptSummary(cursor);
            }

            return null;
        }
        finally {
            cursor.close();
        }
    }

    public static DatabaseGateway getInstance() {
        if (PerformanceTable.instance == null) {
            PerformanceTable.instance = new DatabaseGateway();
        }
        return PerformanceTable.instance;
    }

    /**
     * Reads the current row by Column ordinal, so the cursor must select COLUMNS in order. Returns
     * null when the quiz is missing from the publication, when its options are absent or neither
     * assessment nor tracked, or when a NullPointerException or IllegalStateException is thrown
     * while reading. A null from getBlobByQuiz ends up in that NullPointerException case.
     */
    public static Record readRecord(Publication publication, Cursor cursor) {
        try {
            long id = cursor.getLong(Column.ID.ordinal());
            String publicationCode = cursor.getString(Column.PUBLICATION_CODE.ordinal());
            String quizId = cursor.getString(Column.QUIZ_ID.ordinal());
            int score = cursor.getInt(Column.SCORE.ordinal());
            int maxScore = cursor.getInt(Column.MAX_SCORE.ordinal());
            int unsyncedAttempts = cursor.getInt(Column.UNSYNCED_ATTEMPTS.ordinal());
            // The isNull check keeps a NULL as null instead of reading it as a number.
            Integer updated = cursor.isNull(Column.UPDATED.ordinal()) ? null : cursor.getInt(Column.UPDATED.ordinal());
            boolean scoreNeedsSync = cursor.getInt(Column.SCORE_NEEDS_SYNC.ordinal()) != 0;

            PublicationStructure.Options options = publication.getBlobByQuiz(quizId).quiz;
            if (
                options == null
                ||
                (
                    !options.isAssessment
                    &&
                    !options.isTracked
                )
            ) {
                return null;
            }

            return new Record(id, publicationCode, quizId, score, maxScore, unsyncedAttempts, updated, options, scoreNeedsSync);
        }
        catch (Publication.MissingItemException e) {
            return null;
        }
        catch (NullPointerException ignored) {}
        catch (IllegalStateException ignored) {}
        return null;
    }

    /**
     * Rows count as unsynced when they have pending attempts or a pending score. They are returned
     * in id order, and rows rejected by readRecord are left out.
     */
    public static List<Record> getUnsyncedRecords(Publication publication) {
        List<Record> records = new ArrayList<>();
        Cursor cursor = getInstance().rawQuery(
            buildQuery(Column.PUBLICATION_CODE + " = ? " +
                " AND (" + Column.UNSYNCED_ATTEMPTS + " > 0 " +
                " OR " + Column.SCORE_NEEDS_SYNC + " = 1) " + // Count as unsynced even if there is no record in unsynced attempts so long as score needs sync.
                "ORDER BY " + Column.ID),
            new String[] { publication.publicationCode }
        );

        try {
            while (cursor.moveToNext()) {
                Record record = readRecord(publication, cursor);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        finally {
            cursor.close();
        }

        return records;
    }

    public static void saveScore(PublicationHost publicationHost, String quizId, int score, int maxScore) {
        // Ignore scores without a positive maximum and clamp the score to 0..maxScore
        if (maxScore < 1) {
            return;
        }
        // Example with maxScore 10: a score of 12 becomes 10 and -3 becomes 0. A maxScore of 0
        // returns above, before anything is saved or recomputed.
        score = (score < 0) ? 0 : ((score > maxScore) ? maxScore : score);

        Publication publication = publicationHost.getSettings();
        String publicationCode = publication.publicationCode;

        PerformanceTable
            .getInstance()
            .runTransaction(new RecordAttempt(publicationCode, quizId, score, maxScore));

        // Runs after the transaction call, so the recomputation starts only once the attempt has
        // been handed to the gateway.
        computePerformance(publication);
    }

    public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
        db.delete("performance",
            String.format("%s = ?", Column.PUBLICATION_CODE.columnName),
            new String[]{publicationCode});
    }

    /**
     * Deletes every row of the publication that readRecord rejects.
     */
    public static void pruneInvalidRecords(SQLiteDatabase db, Publication publication) {
        List<Integer> recordsToPrune = new ArrayList<>();

        // Query all records for publication
        // Determine whether record should be pruned

        Cursor cursor = db.query(
            "performance",
            COLUMNS,
            String.format("%s = ?", Column.PUBLICATION_CODE.columnName),
            new String[]{publication.publicationCode},
            null,
            null,
            null);

        // The cursor selects COLUMNS, so the ordinals that readRecord uses line up.
        while (cursor.moveToNext()) {
            Record record = readRecord(publication, cursor);
            if (record == null) {
                recordsToPrune.add(cursor.getInt(Column.ID.ordinal()));
            }
        }
        cursor.close();

        // Ids are collected first and deleted only after the cursor is closed, so no row is
        // removed while the cursor is still iterating.
        SQLiteStatement statement = db.compileStatement(String.format(
            "DELETE FROM %s WHERE %s = ?",
            "performance",
            Column.ID.columnName));

        // Delete records
        for (Integer recordId : recordsToPrune) {
            statement.bindLong(1, recordId);
            statement.executeUpdateDelete();
        }
        statement.close();
    }

    /**
     * Data version 3 keeps only the rows of quizzes that are scored or tracked.
     */
    public static void upgradeToDataVersion3(Publication publication) {
        // Uses the writable database from InfoDatabaseHelper instead of the gateway.
        pruneInvalidRecords(InfoDatabaseHelper.getInstance().getWritableDatabase(), publication);
    }

    public static void computePerformance(Publication publication) {
        new PerformanceUpdateTask(publication).execute();
    }

    public static void startSync(Publication publication) {
        ReaderUtils.startTrackingSync(publication,false);
    }

    /**
     * A null filter gives the plain select. A filter may carry a trailing ORDER BY, because it is
     * appended after WHERE.
     */
    private static String buildQuery(String filter) {
        return filter != null ? buildSelectPrefix() + " WHERE " + filter : buildSelectPrefix();
    }

    public static String buildSelectPrefix() {
        StringBuilder columns = new StringBuilder();
        for (String column : PerformanceTable.COLUMNS) {
            columns.append(column).append(",");
        }
        // Strips the trailing comma left by the loop, so "_id,…,score_needs_sync," becomes
        // "_id,…,score_needs_sync".
        columns = new StringBuilder(columns.toString().replaceAll(",$", ""));
        return String.format("SELECT %s FROM %s", columns, "performance");
    }

    /**
     * The order must match the Column ordinals, which readRecord and AttemptSummary use as cursor
     * indexes.
     */
    public static final String[] COLUMNS = new String[]{
        Column.ID.columnName,
        Column.PUBLICATION_CODE.columnName,
        Column.QUIZ_ID.columnName,
        Column.SCORE.columnName,
        Column.MAX_SCORE.columnName,
        Column.UNSYNCED_ATTEMPTS.columnName,
        Column.UPDATED.columnName,
        Column.SCORE_NEEDS_SYNC.columnName
    };
}
