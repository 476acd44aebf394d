/*
 * Stores publications in an SQLite table named publications and converts between its rows and
 * PublicationRecord objects. A second table, publication_data_version, holds one data version per
 * publication code. Most static methods run through the shared DatabaseGateway returned by
 * getManager, while deletePublication, setDataVersion, getDataVersion and the converted-text
 * methods work on an SQLiteDatabase passed in by the caller. Every row read goes through
 * fromCursor, which picks columns by the ordinal of PublicationColumn, so the enum, COLUMN_NAMES
 * and the column order in createTable must agree. A PublicationRecord changed through its setters
 * sets dirty, and save writes it back by code through updatePublication.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicationTable {

    /**
     * Shared by every static method that calls getManager. It is created there on first use, so an
     * instance assigned here beforehand is used instead.
     */
    public static DatabaseGateway manager;

    /**
     * Lists the column names in enum declaration order. buildSelectQuery selects them in this
     * order, so column index n in the result matches the ordinal that fromCursor reads for the nth
     * enum constant.
     */
    public static final String[] COLUMN_NAMES = new String[] { PublicationColumn.ID.toString(), PublicationColumn.CODE.toString(), PublicationColumn.TITLE.toString(), PublicationColumn.SUBTITLE.toString(), PublicationColumn.DESCRIPTION.toString(), PublicationColumn.VERSION.toString(), PublicationColumn.SERVER_VERSION.toString(), PublicationColumn.DOWNLOAD_ID.toString(), PublicationColumn.DOWNLOAD_STATUS.toString(), PublicationColumn.PROGRESS_METRIC.toString(), PublicationColumn.PERFORMANCE_METRIC.toString(), PublicationColumn.PURCHASE_ID.toString(), PublicationColumn.PRICE.toString(), PublicationColumn.PURCHASE_STATUS.toString(), PublicationColumn.LONG_DESCRIPTION.toString(), PublicationColumn.PROGRESS_SYNC_NUM.toString(), PublicationColumn.PERFORMANCE_SYNC_NUM.toString(), PublicationColumn.SELF_EVALUATION_SYNC_NUM.toString(), PublicationColumn.SORT_TITLE.toString(), PublicationColumn.TEXT_SYNC_NUM.toString(), PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(), PublicationColumn.NOTE_SYNC_NUM.toString(), PublicationColumn.STATUS_MESSAGE.toString(), PublicationColumn.COMPLETENESS.toString(), PublicationColumn.IS_FAVOURITE.toString(), PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON.toString(), PublicationColumn.MAIN_TEST_SCORE.toString() };

    /**
     * Each constant's ordinal doubles as its column index in a full-row cursor: ID is 0, CODE is
     * 1, and so on up to MAIN_TEST_SCORE at 26. Inserting or moving a constant therefore shifts
     * every index that fromCursor reads.
     */
    public static enum PublicationColumn {
        ID("_id"),
        CODE("code"),
        TITLE("title"),
        SUBTITLE("subtitle"),
        DESCRIPTION("description"),
        VERSION("version"),
        SERVER_VERSION("server_version"),
        DOWNLOAD_ID("download_id"),
        DOWNLOAD_STATUS("download_status"),
        PROGRESS_METRIC("progress_metric"),
        PERFORMANCE_METRIC("performance_metric"),
        PURCHASE_ID("purchase_id"),
        PRICE("price"),
        PURCHASE_STATUS("purchase_status"),
        LONG_DESCRIPTION("long_description"),
        PROGRESS_SYNC_NUM("progress_sync_num"),
        PERFORMANCE_SYNC_NUM("performance_sync_num"),
        SELF_EVALUATION_SYNC_NUM("self_evaluation_sync_num"),
        SORT_TITLE("sort_title"),
        TEXT_SYNC_NUM("text_sync_num"),
        HAS_CONVERTED_STORED_TEXT("has_converted_stored_text"),
        NOTE_SYNC_NUM("note_sync_num"),
        STATUS_MESSAGE("status_message"),
        COMPLETENESS("completeness"),
        IS_FAVOURITE("is_favourite"),
        FAVOURITE_NEEDS_SYNC_REASON("favourite_needs_sync_reason"),
        MAIN_TEST_SCORE("main_test_score");

        public String columnName;

        private PublicationColumn(String str) {
            this.columnName = str;
        }

        /**
         * Returning the SQL name lets a constant be passed straight to String.format or
         * StringBuilder.append, so CODE becomes code in the built SQL.
         */
        @Override
        public String toString() {
            return this.columnName;
        }
    }

    /**
     * Removes the row with this code; code is UNIQUE, so at most one row goes. The matching
     * publication_data_version row is not touched here, and the statement runs on the caller's
     * database rather than on the gateway.
     */
    public static void deletePublication(SQLiteDatabase db, String publicationCode) {
        db.delete("publications", String.format("%s = ?", PublicationColumn.CODE), new String[]{publicationCode});
    }

    /**
     * Maps every field except the row id, so an insert gets a new autoincrement _id and an update
     * by code leaves the existing _id alone. The two boolean fields go in as Boolean objects,
     * which Android binds as 1 or 0, meeting the IN (0, 1) checks. A null mainTestScore is written
     * as NULL, and dirty is not stored.
     */
    public static ContentValues toContentValues(PublicationRecord p) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(PublicationColumn.CODE.toString(), p.code);
        contentValues.put(PublicationColumn.TITLE.toString(), p.title);
        contentValues.put(PublicationColumn.SUBTITLE.toString(), p.subtitle);
        contentValues.put(PublicationColumn.DESCRIPTION.toString(), p.description);
        contentValues.put(PublicationColumn.VERSION.toString(), Integer.valueOf(p.version));
        contentValues.put(PublicationColumn.SERVER_VERSION.toString(), Integer.valueOf(p.serverVersion));
        contentValues.put(PublicationColumn.DOWNLOAD_ID.toString(), Long.valueOf(p.downloadId));
        contentValues.put(PublicationColumn.DOWNLOAD_STATUS.toString(), Integer.valueOf(p.downloadStatus));
        contentValues.put(PublicationColumn.PROGRESS_METRIC.toString(), Integer.valueOf(p.progressMetric));
        contentValues.put(PublicationColumn.PERFORMANCE_METRIC.toString(), Integer.valueOf(p.performanceMetric));
        contentValues.put(PublicationColumn.PURCHASE_ID.toString(), p.purchaseId);
        contentValues.put(PublicationColumn.PRICE.toString(), p.price);
        contentValues.put(PublicationColumn.PURCHASE_STATUS.toString(), Integer.valueOf(p.purchaseStatus));
        contentValues.put(PublicationColumn.LONG_DESCRIPTION.toString(), p.longDescription);
        contentValues.put(PublicationColumn.PROGRESS_SYNC_NUM.toString(), Integer.valueOf(p.progressSyncNum));
        contentValues.put(PublicationColumn.PERFORMANCE_SYNC_NUM.toString(), Integer.valueOf(p.performanceSyncNum));
        contentValues.put(PublicationColumn.SELF_EVALUATION_SYNC_NUM.toString(), Integer.valueOf(p.selfEvaluationSyncNum));
        contentValues.put(PublicationColumn.SORT_TITLE.toString(), p.sortTitle);
        contentValues.put(PublicationColumn.TEXT_SYNC_NUM.toString(), Integer.valueOf(p.textSyncNum));
        contentValues.put(PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(), Boolean.valueOf(p.hasConvertedStoredText));
        contentValues.put(PublicationColumn.NOTE_SYNC_NUM.toString(), Integer.valueOf(p.noteSyncNum));
        contentValues.put(PublicationColumn.STATUS_MESSAGE.toString(), p.statusMessage);
        contentValues.put(PublicationColumn.COMPLETENESS.toString(), Integer.valueOf(p.completeness));
        contentValues.put(PublicationColumn.IS_FAVOURITE.toString(), Boolean.valueOf(p.isFavourite));
        contentValues.put(PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON.toString(), Integer.valueOf(p.favouriteNeedsSyncReason));
        contentValues.put(PublicationColumn.MAIN_TEST_SCORE.toString(), p.mainTestScore);
        return contentValues;
    }

    /**
     * Uses SELECT *, so the table's physical column order from createTable must match the enum
     * ordinals. Returns null when no row has this code or when the row cannot be read.
     */
    public static PublicationRecord findByCode(String publicationCode) {
        return firstPublication(getManager().rawQuery("SELECT * FROM publications WHERE " + PublicationColumn.CODE + " = ?", new String[]{publicationCode}));
    }

    /**
     * Reads a full row at the cursor's current position by enum ordinal. INTEGER columns holding
     * NULL come back as 0 through getInt. Only MAIN_TEST_SCORE is checked with isNull, so a
     * missing score stays null rather than becoming 0. Flags are true for any nonzero value. A
     * null cursor, or a cursor that throws IllegalStateException while reading, gives null instead
     * of an exception, so callers must be ready for a null record.
     */
    public static PublicationRecord fromCursor(Cursor c) {
        try {
            return new PublicationRecord(c.getLong(PublicationColumn.ID.ordinal()), c.getString(PublicationColumn.CODE.ordinal()), c.getString(PublicationColumn.TITLE.ordinal()), c.getString(PublicationColumn.SUBTITLE.ordinal()), c.getString(PublicationColumn.DESCRIPTION.ordinal()), c.getInt(PublicationColumn.VERSION.ordinal()), c.getInt(PublicationColumn.SERVER_VERSION.ordinal()), c.getLong(PublicationColumn.DOWNLOAD_ID.ordinal()), c.getInt(PublicationColumn.DOWNLOAD_STATUS.ordinal()), c.getInt(PublicationColumn.PROGRESS_METRIC.ordinal()), c.getInt(PublicationColumn.PERFORMANCE_METRIC.ordinal()), c.getString(PublicationColumn.PURCHASE_ID.ordinal()), c.getString(PublicationColumn.PRICE.ordinal()), c.getInt(PublicationColumn.PURCHASE_STATUS.ordinal()), c.getString(PublicationColumn.LONG_DESCRIPTION.ordinal()), c.getInt(PublicationColumn.PROGRESS_SYNC_NUM.ordinal()), c.getInt(PublicationColumn.PERFORMANCE_SYNC_NUM.ordinal()), c.getInt(PublicationColumn.SELF_EVALUATION_SYNC_NUM.ordinal()), c.getString(PublicationColumn.SORT_TITLE.ordinal()), c.getInt(PublicationColumn.TEXT_SYNC_NUM.ordinal()), c.getInt(PublicationColumn.HAS_CONVERTED_STORED_TEXT.ordinal()) != 0, c.getInt(PublicationColumn.NOTE_SYNC_NUM.ordinal()), c.getString(PublicationColumn.STATUS_MESSAGE.ordinal()), c.getInt(PublicationColumn.COMPLETENESS.ordinal()), c.getInt(PublicationColumn.IS_FAVOURITE.ordinal()) != 0, c.getInt(PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON.ordinal()), c.isNull(PublicationColumn.MAIN_TEST_SCORE.ordinal()) ? null : new Integer(c.getInt(PublicationColumn.MAIN_TEST_SCORE.ordinal())));
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Reads only the first row and closes the cursor whether fromCursor returns a record, returns
     * null or throws; an empty result gives null.
     */
    public static PublicationRecord firstPublication(Cursor c) {
        try {
            if (c.moveToFirst()) {
                return fromCursor(c);
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Rows whose download status is 1, 2, 6 or 7 are collected; NULL download ids are skipped, so the
     * list can be shorter than the matching row count.
     */
    public static List<Long> getActiveDownloadIds() {
        List<Long> ids = new ArrayList();
        // The four statuses are built into the SQL as literals, so no selection arguments are
        // passed.
        Cursor c = getManager().rawQuery(new StringBuilder("SELECT ").append(PublicationColumn.DOWNLOAD_ID).append(" FROM publications WHERE ").append(PublicationColumn.DOWNLOAD_STATUS).append(" IN ( ").append(1).append(", ").append(2).append(", ").append(6).append(", ").append(7).append(")").toString(), new String[0]);
        try {
            while (c.moveToNext()) {
                // getLong would return 0 for a NULL download id, so this check keeps a 0 out of
                // the list.
                if (!c.isNull(0)) {
                    ids.add(Long.valueOf(c.getLong(0)));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * Selects rows that have a purchase id and a purchase status other than 10. A row that
     * fromCursor cannot read is added here as a null entry, whereas loadAllPublications skips such
     * rows.
     */
    public static List<PublicationRecord> getPurchasedPublications() {
        List<PublicationRecord> result = new ArrayList();
        Cursor c = getManager().rawQuery(new StringBuilder("SELECT * FROM publications WHERE ").append(PublicationColumn.PURCHASE_ID).append(" IS NOT NULL AND ").append(PublicationColumn.PURCHASE_STATUS).append(" <> ").append(10).toString(), new String[0]);
        try {
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns every non-null purchase id whatever the purchase status, so ids of status-10 rows
     * are included, unlike in getPurchasedPublications. purchase_id has no UNIQUE constraint, so
     * the same id can appear twice.
     */
    public static List<String> getPurchaseIds() {
        List<String> result = new ArrayList();
        Cursor c = getManager().rawQuery("SELECT " + PublicationColumn.PURCHASE_ID + " FROM publications WHERE " + PublicationColumn.PURCHASE_ID + " IS NOT NULL", new String[0]);
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Keys each record by its code; because code is UNIQUE, no entry is overwritten. The explicit
     * column list from buildSelectQuery keeps column indexes in enum order. Rows that fromCursor
     * cannot read are left out, so the map can have fewer entries than the table has rows.
     */
    public static Map<String, PublicationRecord> loadAllPublications() {
        Map<String, PublicationRecord> result = new HashMap();
        Cursor c = getManager().rawQuery(buildSelectQuery(), new String[0]);
        try {
            while (c.moveToNext()) {
                PublicationRecord p = fromCursor(c);
                if (p != null) {
                    result.put(p.code, p);
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * With CONFLICT_IGNORE an existing row with the same code is left as it is and nothing is
     * inserted.
     */
    public static void savePublication(PublicationRecord p) {
        ContentValues contentValues = toContentValues(p);
        // The result of this insert is not checked, so the data version insert below runs whether
        // or not a publication row was added.
        getManager().insertWithConflict("publications", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues dataVersionValues = new ContentValues();
        dataVersionValues.put("publication_code", p.code);
        // Each saved publication also gets a data_version row of 3, unless there is already one for
        // the same code.
        dataVersionValues.put("data_version", Integer.valueOf(3));
        getManager().insertWithConflict("publication_data_version", dataVersionValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Creates both tables. Because findByCode and getPurchasedPublications read with SELECT *, the
     * column order written here must stay in enum order.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE publications ( ");
        // code, title, sort_title and purchase_status are NOT NULL, and purchase_status has no
        // default, so every insert must supply all four. completeness defaults to 101. The two
        // flag columns accept only 0 or 1. favourite_needs_sync_reason accepts only 201, 202 or
        // 203 and defaults to 201.
        builder.append(PublicationColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append(PublicationColumn.CODE).append(" TEXT NOT NULL UNIQUE, ").append(PublicationColumn.TITLE).append(" TEXT NOT NULL, ").append(PublicationColumn.SUBTITLE).append(" TEXT NULL, ").append(PublicationColumn.DESCRIPTION).append(" TEXT NULL, ").append(PublicationColumn.VERSION).append(" INTEGER NULL, ").append(PublicationColumn.SERVER_VERSION).append(" INTEGER NULL, ").append(PublicationColumn.DOWNLOAD_ID).append(" INTEGER NULL, ").append(PublicationColumn.DOWNLOAD_STATUS).append(" INTEGER NULL, ").append(PublicationColumn.PROGRESS_METRIC).append(" INTEGER NULL, ").append(PublicationColumn.PERFORMANCE_METRIC).append(" INTEGER NULL,").append(PublicationColumn.PURCHASE_ID).append(" TEXT NULL,").append(PublicationColumn.PRICE).append(" TEXT NULL,").append(PublicationColumn.PURCHASE_STATUS).append(" INTEGER NOT NULL,").append(PublicationColumn.LONG_DESCRIPTION).append(" TEXT NULL,").append(PublicationColumn.PROGRESS_SYNC_NUM).append(" INTEGER NOT NULL DEFAULT 0,").append(PublicationColumn.PERFORMANCE_SYNC_NUM).append(" INTEGER NOT NULL DEFAULT 0,").append(PublicationColumn.SELF_EVALUATION_SYNC_NUM).append(" INTEGER NOT NULL DEFAULT 0, ").append(PublicationColumn.SORT_TITLE).append(" TEXT NOT NULL, ").append(PublicationColumn.TEXT_SYNC_NUM).append(" INTEGER NOT NULL DEFAULT 0, ").append(PublicationColumn.HAS_CONVERTED_STORED_TEXT).append(" INTEGER NOT NULL CHECK (").append(PublicationColumn.HAS_CONVERTED_STORED_TEXT).append(" IN (0, 1)) DEFAULT 0,").append(PublicationColumn.NOTE_SYNC_NUM).append(" INTEGER NOT NULL DEFAULT 0, ").append(PublicationColumn.STATUS_MESSAGE).append(" TEXT NULL, ").append(PublicationColumn.COMPLETENESS).append(" INTEGER NOT NULL DEFAULT ").append(101).append(",").append(PublicationColumn.IS_FAVOURITE).append(" INTEGER NOT NULL CHECK (").append(PublicationColumn.IS_FAVOURITE).append(" IN (0, 1)) DEFAULT 0,").append(PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON).append(" INTEGER NOT NULL CHECK (").append(PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON).append(" IN (").append(201).append(", ").append(202).append(", ").append(203).append(")) DEFAULT ").append(201).append(", ");
        // main_test_score may be NULL, since in SQLite a CHECK that evaluates to NULL does not
        // fail. Otherwise it must lie between 0 and 100 inclusive, so writing 101 fails.
        builder.append(PublicationColumn.MAIN_TEST_SCORE).append(" INTEGER NULL CHECK (").append(PublicationColumn.MAIN_TEST_SCORE).append(" >= 0 AND ").append(PublicationColumn.MAIN_TEST_SCORE).append(" <= 100));");
        db.execSQL(builder.toString());
        // publication_code is UNIQUE, which allows at most one data version per publication;
        // savePublication relies on this when it inserts with CONFLICT_IGNORE.
        db.execSQL("CREATE TABLE publication_data_version (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL UNIQUE, data_version INTEGER NOT NULL);");
    }

    /**
     * Joins COLUMN_NAMES with commas and then drops the trailing one. For just the first two names
     * this builds _id,code, then _id,code and returns SELECT _id,code FROM publications.
     */
    public static String buildSelectQuery() {
        StringBuilder sb = new StringBuilder();
        for (String columnName : COLUMN_NAMES) {
            sb.append(columnName);
            sb.append(",");
        }
        // The ,$ pattern matches only a comma at the very end, so the commas between names stay.
        sb = new StringBuilder(sb.toString().replaceAll(",$", ""));
        return String.format("SELECT %s FROM %s", sb.toString(), "publications");
    }

    /**
     * Only updates an existing row. If savePublication never created a data version row for this
     * code, the call changes nothing and adds no row.
     */
    public static void setDataVersion(SQLiteDatabase db, String publicationCode, int dataVersion) {
        ContentValues values = new ContentValues();
        values.put("data_version", Integer.valueOf(dataVersion));
        db.update("publication_data_version", values, "publication_code = ?", new String[]{publicationCode});
    }

    /**
     * Reads at most one row; returns -1 when the code has no data version row, which stays
     * distinct from the value 3 that savePublication writes at first.
     */
    public static int getDataVersion(SQLiteDatabase db, String code) {
        String[] columns = new String[]{"data_version"};
        Cursor c = db.query("publication_data_version", columns, "publication_code = ?", new String[]{code}, null, null, null, "1");
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            c.close();
        }
    }

    /**
     * Overwrites every stored column except _id for the row with the record's code. If no such row
     * exists, nothing is written and no row is created.
     */
    public static void updatePublication(PublicationRecord p) {
        String whereClause = String.format("%s = ?", PublicationColumn.CODE);
        getManager().update("publications", toContentValues(p), whereClause, new String[]{p.code});
    }

    /**
     * Sets is_favourite to 1 and the reason to 202 unless the row already holds is_favourite 1
     * with reason 203. For example, a row at (0, 201) or (1, 202) becomes (1, 202), while a row at
     * (1, 203) is left as it is. markFavouriteSyncNeeded applies the same rule to a loaded record.
     */
    public static void markFavourite(String publicationCode) {
        ContentValues values = new ContentValues();
        values.put(PublicationColumn.IS_FAVOURITE.toString(), Integer.valueOf(1));
        values.put(PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON.toString(), Integer.valueOf(202));
        String whereClause = String.format("%s = ? AND (%s != ? OR %s != ?)", PublicationColumn.CODE, PublicationColumn.IS_FAVOURITE, PublicationColumn.FAVOURITE_NEEDS_SYNC_REASON);
        String[] whereArgs = new String[]{publicationCode, "1", String.valueOf(203)};
        getManager().updateAsync("publications", values, whereClause, whereArgs);
    }

    /**
     * Needs a readable row with this code, because findByCode returns null otherwise and the first
     * field read throws. Tracing (isFavourite, reason): (true, 201) becomes (true, 202), dirty is
     * set and save writes the row. (true, 202) changes nothing, so dirty stays false and save
     * writes nothing. (true, 203) skips the block entirely.
     */
    public static void markFavouriteSyncNeeded(String publicationCode) {
        PublicationRecord p = findByCode(publicationCode);
        if (!p.isFavourite || p.favouriteNeedsSyncReason != 203) {
            if (!p.isFavourite) {
                // The fields are written directly rather than through a setter, so dirty has to be
                // set by hand for save to write anything.
                p.isFavourite = true;
                p.dirty = true;
            }
            if (p.favouriteNeedsSyncReason != 202) {
                p.favouriteNeedsSyncReason = 202;
                p.dirty = true;
            }
            p.save();
        }
    }

    /**
     * Returns true only when a row with this code exists and its flag is nonzero; a missing row
     * gives false.
     */
    public static boolean hasConvertedStoredText(SQLiteDatabase db, String publicationCode) {
        String[] columns = new String[]{PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString()};
        String selection = PublicationColumn.CODE + " = ?";
        String[] selectionArgs = new String[]{publicationCode};
        Cursor c = db.query("publications", columns, selection, selectionArgs, null, null, null, "1");
        try {
            boolean result;
            if (c.moveToFirst()) {
                if (c.getInt(0) != 0) {
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /**
     * Writes 1 or 0 to satisfy the column's CHECK. When no row has this code, the update changes
     * nothing.
     */
    public static void setHasConvertedStoredText(SQLiteDatabase db, String publicationCode, boolean hasConvertedStoredText) {
        String selection = PublicationColumn.CODE + " = ?";
        String[] selectionArgs = new String[]{publicationCode};
        ContentValues values = new ContentValues();
        values.put(PublicationColumn.HAS_CONVERTED_STORED_TEXT.toString(), Integer.valueOf(hasConvertedStoredText ? 1 : 0));
        db.update("publications", values, selection, selectionArgs);
    }

    /**
     * Creates the gateway on the first call and returns the same instance afterwards.
     */
    public static DatabaseGateway getManager() {
        if (manager == null) {
            manager = new DatabaseGateway();
        }
        return manager;
    }

    /**
     * Unlike deletePublication, the removal runs as a PublicationRecordDelete action through the
     * gateway's runTransaction.
     */
    public static void deleteRecord(String publicationCode) {
        getManager().runTransaction(new PublicationRecordDelete(publicationCode));
    }

    /**
     * Holds one publication row in memory. It has no row id field, so it is matched to its row
     * only by code. Setters change dirty only when the new value differs, and save then writes the
     * whole record back.
     */
    public static class PublicationRecord implements Serializable {
        public String code;
        public String title;
        public String subtitle;
        public String description;
        public int version;
        public int serverVersion;
        public long downloadId;
        public int downloadStatus;
        public int progressMetric;
        public int performanceMetric;
        public String purchaseId;
        public String price;
        public int purchaseStatus;
        public String longDescription;
        public int progressSyncNum;
        public int performanceSyncNum;
        public int selfEvaluationSyncNum;
        public String sortTitle;
        public int textSyncNum;
        public boolean hasConvertedStoredText;
        public int noteSyncNum;
        public String statusMessage;
        public int completeness;
        public boolean isFavourite;
        public int favouriteNeedsSyncReason;
        public Integer mainTestScore;
        /**
         * Not a column, since toContentValues leaves it out. Code that writes the public fields
         * directly must set it itself for save to act.
         */
        public boolean dirty;

        public void setPurchaseStatus(int purchaseStatus) {
            // The built message is not used.
            new StringBuilder("purchase_status for ").append(code).append(": ").append(this.purchaseStatus).append(" -> ").append(purchaseStatus).toString();
            if (this.purchaseStatus != purchaseStatus) {
                this.purchaseStatus = purchaseStatus;
                dirty = true;
            }
            // Statuses 10, 17 and 18 also clear the price and, through setPurchaseId, the purchase
            // id. For example, moving from another status to 10 with price 1.00 and a purchase id
            // leaves status 10, a null price, a null purchase id and dirty true. With its purchase
            // id gone, such a row is no longer returned by getPurchasedPublications or
            // getPurchaseIds.
            if (purchaseStatus == 10 || purchaseStatus == 17 || purchaseStatus == 18) {
                // TextUtils.equals(price, null) is true only when price is already null, so a null
                // price leaves dirty alone.
                if (!TextUtils.equals(price, null)) {
                    price = null;
                    dirty = true;
                }
                setPurchaseId(null);
            }
        }

        /**
         * Starts with dirty false, so calling save on a record just read by fromCursor writes
         * nothing.
         */
        public PublicationRecord(long id, String code, String title, String subtitle, String description, int version, int serverVersion, long downloadId, int downloadStatus, int progressMetric, int performanceMetric,
                String purchaseId, String price, int purchaseStatus, String longDescription, int progressSyncNum, int performanceSyncNum, int selfEvaluationSyncNum, String sortTitle, int textSyncNum, boolean hasConvertedStoredText, int noteSyncNum, String statusMessage,
                int completeness, boolean isFavourite, int favouriteNeedsSyncReason, Integer mainTestScore) {
            this.code = code;
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.version = version;
            this.serverVersion = serverVersion;
            this.downloadId = downloadId;
            this.downloadStatus = downloadStatus;
            this.progressMetric = progressMetric;
            this.performanceMetric = performanceMetric;
            this.purchaseId = purchaseId;
            this.price = price;
            this.purchaseStatus = purchaseStatus;
            this.longDescription = longDescription;
            this.progressSyncNum = progressSyncNum;
            this.performanceSyncNum = performanceSyncNum;
            this.selfEvaluationSyncNum = selfEvaluationSyncNum;
            this.sortTitle = sortTitle;
            this.textSyncNum = textSyncNum;
            this.hasConvertedStoredText = hasConvertedStoredText;
            this.noteSyncNum = noteSyncNum;
            this.statusMessage = statusMessage;
            this.completeness = completeness;
            this.isFavourite = isFavourite;
            this.favouriteNeedsSyncReason = favouriteNeedsSyncReason;
            this.mainTestScore = mainTestScore;
            dirty = false;
        }

        // Switches the download status between 3 and 5 depending on whether the server version is newer.
        public void updateOutdatedStatus() {
            // For example, with version 2 and serverVersion 3, a status of 3 becomes 5; once
            // version reaches 3, status 5 goes back to 3. Any other status is left unchanged and
            // dirty is not set.
            if (serverVersion > version) {
                if (downloadStatus != 3) {
                    return;
                }
                downloadStatus = 5;
            } else {
                if (downloadStatus != 5) {
                    return;
                }
                downloadStatus = 3;
            }
            dirty = true;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so clearing an already null id does not set
         * dirty.
         */
        public void setPurchaseId(String purchaseId) {
            if (!TextUtils.equals(this.purchaseId, purchaseId)) {
                this.purchaseId = purchaseId;
                dirty = true;
            }
        }

        public void setCompleteness(int completeness) {
            if (this.completeness != completeness) {
                this.completeness = completeness;
                dirty = true;
            }
        }

        public void setStatusMessage(String statusMessage) {
            if (!TextUtils.equals(this.statusMessage, statusMessage)) {
                this.statusMessage = statusMessage;
                dirty = true;
            }
        }

        /**
         * Returns true only for purchase status 10.
         */
        public boolean isDownloadPending() {
            if (purchaseStatus == 10) {
                int status = downloadStatus;
                // && binds tighter than ||, so this tests for status 0, or for status 5 with a
                // newer server version. With version 1 and serverVersion 2, status 5 is pending;
                // with serverVersion 1, it is not.
                if (status == 0 || status == 5 && serverVersion > version) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Writes every column through updatePublication, not only the changed ones. dirty is then
         * cleared whether or not a row with this code was matched.
         */
        public void save() {
            if (dirty) {
                PublicationTable.updatePublication(this);
                dirty = false;
            }
        }

        public void setDownloadStatus(int downloadStatus) {
            if (this.downloadStatus != downloadStatus) {
                this.downloadStatus = downloadStatus;
                dirty = true;
            }
        }

        /**
         * updateOutdatedStatus runs even when the server version is unchanged, so a status that no
         * longer fits the version pair is still switched between 3 and 5.
         */
        public void setServerVersion(int serverVersion) {
            if (this.serverVersion != serverVersion) {
                this.serverVersion = serverVersion;
                dirty = true;
            }
            updateOutdatedStatus();
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
