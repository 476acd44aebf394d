/*
 * Keeps per-publication key/value text in the stored_texts table, one row per publication code and
 * key, each with a needs_sync flag. migratePreferences moves legacy values out of the reader
 * SharedPreferences once per publication. saveText writes through the shared DatabaseGateway, and
 * the query methods build on buildSelectQuery and decode rows by enum ordinal, so the columns
 * array must stay in StoredTextColumn order. getText returns a single value and treats empty text
 * as absent.
 */
package app.data.sync;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;
import uk.co.dalnotra.reader.core.BearApplication;

public class StoredTextTable {

	public enum StoredTextColumn {
		ID("_id"),
		PUBLICATION_CODE("publication_code"),
		KEY("key"),
		VALUE("value"),
		UPDATED("updated"),
		NEEDS_SYNC("needs_sync");

		public String columnName;

		StoredTextColumn(String name) {
			columnName = name;
		}

		@Override
		public String toString() {
			return columnName;
		}
	}

	/**
	 * Runs at most once per publication: it returns early when the publication has no keys or when
	 * PublicationTable already records the conversion, and it sets that record at the end.
	 */
	public static void migratePreferences(SQLiteDatabase database, Publication publication) {
		String publicationCode = publication.publicationCode;
		List<Publication.Key> keys = publication.keys == null ? null : Collections.unmodifiableList(publication.keys);

		if (keys == null)
			return;

		// Skip publications whose stored text has already been converted
		if (PublicationTable.hasConvertedStoredText(database, publicationCode))
			return;

		SharedPreferences preferences = ReaderUtils.getReaderPreferences(BearApplication.instance);

		SharedPreferences.Editor editor = preferences.edit();

		for (Publication.Key key : keys) {
			if (key.historicPolarKey == null)
				continue;

			// Legacy values live under "<publicationCode>:<historicPolarKey>", so code "abc" with
			// historic key "q1" reads "abc:q1". Keys without a historic key, or with no stored
			// value, are skipped.
			String prefValue = preferences.getString(publicationCode + ":" + key.historicPolarKey, null);
			if (prefValue == null)
				continue;

			if (!prefValue.equals("")) {
				ContentValues insert = new ContentValues();
				insert.put(StoredTextColumn.PUBLICATION_CODE.toString(),	publicationCode);
				insert.put(StoredTextColumn.KEY.toString(),					key.id);
				insert.put(StoredTextColumn.VALUE.toString(),				prefValue);
				// needs_sync is written as 1 when key.synced is true, and 1 is the value that
				// getUnsyncedTexts selects.
				insert.put(StoredTextColumn.NEEDS_SYNC.toString(),			key.synced ? 1 : 0);
				insert.putNull(StoredTextColumn.UPDATED.toString());

				// If text was already set this silently fails, which prevents an overwrite.
				database.insertWithOnConflict("stored_texts", null, insert, SQLiteDatabase.CONFLICT_IGNORE);
			}

			// This removes the key whether or not the stored value is empty.
			editor.remove(publicationCode + ":" + key.historicPolarKey);
		}

		// commit writes the removals synchronously, before the conversion flag is set.
		editor.commit();

		PublicationTable.setHasConvertedStoredText(database, publicationCode, true);
	}

	public static void deleteTextsForPublication(SQLiteDatabase db, String publicationCode) {
		String selection = String.format("%s = ?", StoredTextColumn.PUBLICATION_CODE.toString());
		db.delete("stored_texts", selection, new String[] {
				publicationCode
		});
	}

	// ---- Get and Set ---- //

	public static class StoredText {
		public long id;
		public String key;
		public String value;
		public Integer updated;

		public StoredText(long id, String publicationCode, String key, String value, Integer updated, boolean needsSync) {
			this.id = id;
			this.key = key;
			this.value = value;
			this.updated = updated;
		}
	}

	/**
	 * whereClause is pasted into the SQL as is, so values must go through whereArgs. Each row is
	 * decoded by column ordinal, and a NULL updated stays null.
	 */
	public static List<StoredText> queryTexts(String whereClause, String[] whereArgs) {
		String query = buildSelectQuery() + " WHERE " + whereClause + ";";

		List<StoredText> results = new ArrayList<>();

		Cursor cursor = getHelper().rawQuery(query, whereArgs);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(StoredTextColumn.ID.ordinal());
			String publicationCode = cursor.getString(StoredTextColumn.PUBLICATION_CODE.ordinal());
			String key = cursor.getString(StoredTextColumn.KEY.ordinal());
			String value = cursor.getString(StoredTextColumn.VALUE.ordinal());
			Integer updated = cursor.isNull(StoredTextColumn.UPDATED.ordinal()) ? null : cursor.getInt(StoredTextColumn.UPDATED.ordinal());
			boolean needsSync = cursor.getInt(StoredTextColumn.NEEDS_SYNC.ordinal()) != 0;

			results.add(new StoredText(id, publicationCode, key, value, updated, needsSync));
		}
		cursor.close();

		return results;
	}

	public static List<StoredText> queryTextsByKeys(String publicationCode, List<String> keys) {
		// For keys ["a","b"] this gives "key IN (?,?) AND publication_code = ?". The code is
		// appended to the caller's own list so that it binds last, which means the list must
		// accept additions and is one element longer afterwards.
		String query = StoredTextColumn.KEY + " IN (" + TextUtils.join(",", Collections.nCopies(keys.size(), "?")) + ") AND " + StoredTextColumn.PUBLICATION_CODE + " = ?";
		keys.add(publicationCode);
		return queryTexts(query, keys.toArray(new String[0]));
	}

	public static void saveText(String publicationCode, String key, String value, boolean isSynced) {
		ContentValues values = new ContentValues();
		values.put(StoredTextColumn.PUBLICATION_CODE.toString(),	publicationCode);
		values.put(StoredTextColumn.KEY.toString(),					key);
		// An empty value is stored as NULL. With CONFLICT_REPLACE on publication code and key, the
		// previous row is replaced by a new one with a fresh id and a new update time.
		values.put(StoredTextColumn.VALUE.toString(),				"".equals(value) ? null : value);
		values.put(StoredTextColumn.NEEDS_SYNC.toString(),			isSynced ? 1 : 0);
		values.put(StoredTextColumn.UPDATED.toString(),				(int) (System.currentTimeMillis() / 1000));

		getHelper().insertWithConflict("stored_texts", values, SQLiteDatabase.CONFLICT_REPLACE);

		PublicationTable.markFavouriteSyncNeeded(publicationCode);
	}

	/**
	 * Returns a SELECT query for use across the table.  WHERE statements will be appended to this.
	 * @return The base select query.
	 */
	public static String buildSelectQuery() {
		StringBuilder query = new StringBuilder();
		for (String column : StoredTextTable.columns)
			query.append(column).append(",");

		return String.format("SELECT %s FROM %s", query.toString().replaceAll(",$", ""), "stored_texts");
	}

	/**
	 * The where clause already ends in ";" and another is appended, so the statement ends ";;".
	 */
	public static String getText(String publicationCode, String key) {
		String whereClause =
				StoredTextColumn.PUBLICATION_CODE + " = ? " + " AND " +
				StoredTextColumn.KEY + " = ?;";

		String query = buildSelectQuery() + " WHERE " + whereClause + ";";

		String[] whereArgs = { publicationCode, key };

		String text = null;
		Cursor cursor = getHelper().rawQuery(query, whereArgs);
		// The UNIQUE publication code and key allow at most one row, so only the first row is
		// read. No row, a NULL value and an empty value all return null.
		while (cursor.moveToNext()) {
			// Only read the first record
			text = cursor.getString(StoredTextColumn.VALUE.ordinal());

			// Empty String is taken as null
			if ("".equals(text))
				text = null;

			// No need for the rest.
			break;
		}
		cursor.close();
		return text;
	}

	public static List<StoredText> getTextsByKeyPrefix(String publicationCode, String keyPrefix) {
		String whereClause =
				StoredTextColumn.PUBLICATION_CODE + " = ? " + " AND " +
						StoredTextColumn.KEY + " LIKE ? || '%';";
		// The prefix is bound and then followed by '%', so prefix "n" matches "n1" and "notes".
		// SQLite LIKE also treats a '%' or '_' inside the prefix as a wildcard and compares ASCII
		// letters without regard to case.
		String[] whereArgs = { publicationCode, keyPrefix };

		return queryTexts(whereClause, whereArgs);
	}

	public static List<StoredText> getUnsyncedTexts(String publicationCode) {
		String whereClause =
				StoredTextColumn.PUBLICATION_CODE + " = ? AND " +
				StoredTextColumn.NEEDS_SYNC + " = 1;";
		String[] whereArgs = { publicationCode };

		return queryTexts(whereClause, whereArgs);
	}

	// ---- Database Management ---- //
	public static final String[] columns = {
			StoredTextTable.StoredTextColumn.ID.toString(),
			StoredTextTable.StoredTextColumn.PUBLICATION_CODE.toString(),
			StoredTextTable.StoredTextColumn.KEY.toString(),
			StoredTextTable.StoredTextColumn.VALUE.toString(),
			StoredTextTable.StoredTextColumn.UPDATED.toString(),
			StoredTextTable.StoredTextColumn.NEEDS_SYNC.toString()
	};

	public static void createTable(SQLiteDatabase db) {
		// UNIQUE(publication_code, key) is the constraint that saveText replaces on and that the
		// migration and sync inserts ignore on.
		StringBuilder query = new StringBuilder()
				.append("CREATE TABLE stored_texts (")
				.append(StoredTextColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(StoredTextColumn.PUBLICATION_CODE).append(" TEXT NOT NULL, ")
				.append(StoredTextColumn.KEY).append(" TEXT NOT NULL, ")
				.append(StoredTextColumn.VALUE).append(" TEXT NULL, ")
				.append(StoredTextColumn.UPDATED).append(" INTEGER NULL, ")
				.append(StoredTextColumn.NEEDS_SYNC).append(" INTEGER NOT NULL CHECK (").append(StoredTextColumn.NEEDS_SYNC).append(" IN (0, 1)) DEFAULT 0, ")
				.append("UNIQUE(").append(StoredTextColumn.PUBLICATION_CODE).append(", ").append(StoredTextColumn.KEY).append(")")
				.append(");");
		db.execSQL(query.toString());
	}

	public static DatabaseGateway helper;

	/**
	 * The gateway is created on first use and shared by saveText and the query methods; migration,
	 * deletion and table creation use the database passed to them instead.
	 */
	public static DatabaseGateway getHelper() {
		if (helper == null)
			helper = new DatabaseGateway();
		return helper;
	}

}
