/*
 * Applies the result of a note sync to the notes table, inside a transaction run by
 * InfoDatabaseHelper.runTransaction. First it clears needs_sync on the local notes that were sent,
 * and then it copies server ids onto those same notes. Next it inserts or refreshes the notes that
 * came from the server. Last, it stores syncNum on the publication row, but only when every remote
 * note was applied. Returning false on malformed JSON makes the helper roll back all of these
 * changes.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

public class NoteSyncAction implements InfoDatabaseHelper.DatabaseAction {

    public final List localNotes;
    public final JSONArray serverIds;
    public final JSONArray remoteNotes;
    public final Publication publication;

    /**
     * A value of -1 skips recording the sync number on the publication.
     */
    public final int syncNum;


    public NoteSyncAction(List localNotes, JSONArray serverIds, JSONArray remoteNotes, Publication publication, int syncNum) {
        this.localNotes = localNotes;
        this.serverIds = serverIds;
        this.remoteNotes = remoteNotes;
        this.publication = publication;

        this.syncNum = syncNum;
    }

    @Override
    public boolean execute(SQLiteDatabase db) {
        String sqlWhere = String.format("%s = ?", NoteColumn.ID.toString());
        // Keys are the local note ids just marked as synced, so the later server-id mapping
        // touches only notes from this batch.
        SparseArray<Boolean> synced = new SparseArray<Boolean>();
        if (localNotes != null) {
            for (Object object : localNotes) {
                PageNote note = (PageNote) object;
                String[] whereArgs = { String.valueOf(note.id) };
                ContentValues values = new ContentValues();
                values.put(NoteColumn.NEEDS_SYNC.toString(), 0);
                db.update("notes", values, sqlWhere, whereArgs);
                synced.append(note.id, true);
            }
        }

        try {
            if (serverIds != null) {
                for (int i = 0; i < serverIds.length(); i++) {
                    JSONObject serverId = serverIds.getJSONObject(i);
                    int id = serverId.getInt("client_id");
                    int serverID = serverId.getInt("server_id");
                    // A client_id outside the batch is ignored. For example, a mapping for client
                    // 5 is skipped unless note 5 was in localNotes.
                    if (synced.get(id) != null) {
                        String[] whereArgs = { String.valueOf(id) };
                        ContentValues values = new ContentValues();
                        values.put(NoteColumn.SERVER_ID.toString(), serverID);
                        db.update("notes", values, sqlWhere, whereArgs);
                    }
                }
            }

            String sqlWhere2 = String.format("%s = ? AND %s = ? AND %s = 0", NoteColumn.PUBLICATION_CODE.toString(), NoteColumn.SERVER_ID.toString(), NoteColumn.NEEDS_SYNC.toString());
            boolean needFurtherUpdate = false;
            if (remoteNotes != null) {
                for (int i = 0; i < remoteNotes.length(); i++) {
                    JSONObject noteMap = remoteNotes.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(NoteColumn.PUBLICATION_CODE.toString(), publication.publicationCode);
                    values.put(NoteColumn.SERVER_ID.toString(), noteMap.getString("server_id"));
                    if (noteMap.isNull("content")) {
                        values.putNull(NoteColumn.NOTE.toString());
                    } else {
                        values.put(NoteColumn.NOTE.toString(), noteMap.getString("content"));
                    }
                    values.putNull(NoteColumn.UPDATED.toString());
                    values.put(NoteColumn.NEEDS_SYNC.toString(), 0);
                    values.put(NoteColumn.PAGE_ID.toString(), ReaderUtils.findPageOrFallback(publication, noteMap.getString("page_id")).pageId);

                    // Because server_id is UNIQUE, CONFLICT_IGNORE returns -1 when a row already
                    // holds this server id, and that row is then updated instead.
                    long id = db.insertWithOnConflict("notes", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (id == -1) {
                        // Only a row for this publication that is already in sync gets
                        // overwritten. A row whose needs_sync is 1 keeps its local edit, the count
                        // is 0, and the flag set here stops syncNum from being stored.
                        int updatedRows = db.update("notes", values, sqlWhere2, new String[] { publication.publicationCode, String.valueOf(noteMap.getInt("server_id")) });
                        if (updatedRows == 0) {
                            needFurtherUpdate = true;
                        }
                    }
                }
            }

            // The sync number is written only when every remote note was inserted or updated, and
            // syncNum is not -1.
            if (!needFurtherUpdate && syncNum != -1) {
                String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?", "publications", PublicationTable.PublicationColumn.NOTE_SYNC_NUM.columnName, PublicationTable.PublicationColumn.CODE.columnName);
                SQLiteStatement statement = db.compileStatement(sql);
                statement.bindLong(1, syncNum);
                statement.bindString(2, publication.publicationCode);
                statement.execute();
                statement.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
