/*
 * Database action that applies one text sync round for a publication. It clears needs_sync on the
 * texts that were uploaded, then writes each entry received from the server into stored_texts.
 * Last, it records the new text sync number on the publication row, unless some entry met a row
 * with a pending local edit. A malformed entry makes it stop and return false.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextSyncTask implements InfoDatabaseHelper.DatabaseAction {
	public final List<StoredTextTable.StoredText> textUpdates;
	public final JSONArray entries;
	public final String publicationCode;
	public final int textSyncNum;

	public TextSyncTask(final List<StoredTextTable.StoredText> textUpdates, final JSONArray entries, final String publicationCode, final int textSyncNum) {
		this.textUpdates = textUpdates;
		this.entries = entries;
		this.publicationCode = publicationCode;
		this.textSyncNum = textSyncNum;
	}

	@Override
	public boolean execute(SQLiteDatabase db) {
		boolean localEditPending = false;

		String whereClause = String.format("%s = ?", StoredTextTable.StoredTextColumn.ID.toString());

		// Marks every uploaded text as synced. A local edit made after the upload began replaced
		// its row under a new id (saveText), so its flag stays set.
		if (textUpdates != null)
		{
			// Set all as sync'd
			for (StoredTextTable.StoredText storedText : textUpdates) {
				String[] args = new String[]{ String.valueOf(storedText.id) };

				ContentValues updateVal = new ContentValues();
				updateVal.put(StoredTextTable.StoredTextColumn.NEEDS_SYNC.toString(), 0);

				db.update("stored_texts", updateVal, whereClause, args);
			}
		}

		// Server values overwrite only rows whose needs_sync is 0, so text edited locally and not
		// yet uploaded is left alone.
		String textWhereClause = String.format("%s = ? AND %s = ? AND %s = 0",
				StoredTextTable.StoredTextColumn.PUBLICATION_CODE,
				StoredTextTable.StoredTextColumn.KEY,
				StoredTextTable.StoredTextColumn.NEEDS_SYNC
		);

		if (entries != null) {
			try {
				for (int i = 0; i < entries.length(); ++i) {
					JSONObject entry = entries.getJSONObject(i);

					ContentValues insert = new ContentValues();
					insert.put(StoredTextTable.StoredTextColumn.PUBLICATION_CODE.toString(), publicationCode);
					insert.put(StoredTextTable.StoredTextColumn.KEY.toString(), entry.getString("key"));

					if (entry.isNull("value"))
						insert.putNull(StoredTextTable.StoredTextColumn.VALUE.toString());
					else
						insert.put(StoredTextTable.StoredTextColumn.VALUE.toString(), entry.getString("value"));

					insert.putNull(StoredTextTable.StoredTextColumn.UPDATED.toString());
					insert.put(StoredTextTable.StoredTextColumn.NEEDS_SYNC.toString(), 0);

					// The insert returns -1 when a row with this publication code and key already
					// exists. That row is then updated only if the entry's "old" flag is absent or
					// false.
					long rowId = db.insertWithOnConflict("stored_texts", null, insert, SQLiteDatabase.CONFLICT_IGNORE);
					if (rowId == -1 && !entry.optBoolean("old", false)) {
						// We couldn't insert due to a conflict, which means we should update an existing row

						String[] textWhereArgs = new String[] { publicationCode, entry.getString("key") };

						int rowsAffected = db.update("stored_texts", insert, textWhereClause, textWhereArgs);
						// No row updated means the existing row still has needs_sync set.
						if (rowsAffected == 0)
							localEditPending = true;
					}
				}
			}
			catch (JSONException jsonError) {
				jsonError.printStackTrace();
				return false;
			}
		}

		// A textSyncNum of -1 means there is no number to record. A pending local edit also leaves
		// the publication's stored TEXT_SYNC_NUM as it was.
		if (!localEditPending && textSyncNum != -1) {
			SQLiteStatement syncInfoUpdateStmt = db.compileStatement(String.format("UPDATE %s SET %s = ? WHERE %s = ?", "publications", PublicationTable.PublicationColumn.TEXT_SYNC_NUM.columnName, PublicationTable.PublicationColumn.CODE.columnName));
			syncInfoUpdateStmt.bindLong(1, textSyncNum);
			syncInfoUpdateStmt.bindString(2, publicationCode);
			syncInfoUpdateStmt.execute();
		}

		return true;
	}
}
