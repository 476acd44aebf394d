/*
 * Database action that brings a publication's stored user data back in line with the publication's
 * current structure. It first has the progress, performance and self-evaluation tables drop their
 * own stale rows, then reassigns notes whose page no longer resolves, deletes pagemarks that no
 * longer resolve, and last moves legacy preference text into stored_texts. Notes and pagemarks are
 * each read in full and their cursor closed before any row is written.
 */
package app.data.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

public class PublicationCleanupTask implements InfoDatabaseHelper.DatabaseAction {

	public final Publication publication;

	public PublicationCleanupTask(Publication publication) {
		this.publication = publication;
	}

	@Override
	public boolean execute(SQLiteDatabase db) {
		ProgressTable.deleteMissingProgress(db, publication);
		PerformanceTable.pruneInvalidRecords(db, publication);
		SelfEvaluationTable.deleteInvalidEvaluations(db, publication);

		// Notes
		Publication publication = this.publication;
		List<Pair<Integer, String>> notesToUpdate = new ArrayList<>();

		Cursor noteCursor = db.query(
				"notes",
				ReaderUtils.getNoteColumns(),
				String.format("%s = ?", NoteColumn.PUBLICATION_CODE.columnName),
				new String[]{publication.publicationCode},
				null, null, null
		);
		while (noteCursor.moveToNext()) {
			// A note that readNote cannot resolve is kept but moved: its page id is cut at the
			// first "/", so "ch2/p5" gives "ch2", and a value without "/" is used whole.
			if (ReaderUtils.readNote(publication, noteCursor) == null) {
				// Reassign this note to the first entry of its chapter, or of the publication
				String pageCode = noteCursor.getString(NoteColumn.PAGE_ID.ordinal()).split("/", 2)[0];
				String documentCode;
				try {
					// The target is the first page of the first sub-chapter of that chapter; if
					// the chapter is missing, the publication's first page is used instead, and if
					// that is missing too the task fails with an unchecked exception.
					documentCode = publication.getChapterById(pageCode).chapters.get(0).pages.get(0).pageId;
				} catch (Publication.MissingItemException ignored) {
					try {
						documentCode = publication.getPage(0).pageId;
					} catch (Publication.MissingItemException error) {
						throw new RuntimeException();
					}
				}

				notesToUpdate.add(new Pair<>(noteCursor.getInt(NoteColumn.ID.ordinal()), documentCode));
			}
		}
		noteCursor.close();

		// One compiled statement is rebound for each collected pair, so each update rewrites only
		// the page id column of the note row with that id.
		SQLiteStatement updateNoteStmt = db.compileStatement(String.format("UPDATE %s SET %s = ? WHERE %s = ?", "notes", NoteColumn.PAGE_ID.columnName, NoteColumn.ID.columnName));
		for (Pair<Integer, String> entry : notesToUpdate) {
			String documentCode = entry.second;
			int id = entry.first;

			updateNoteStmt.bindString(1, documentCode);
			updateNoteStmt.bindLong(2, id);
			updateNoteStmt.executeUpdateDelete();
		}
		updateNoteStmt.close();

		// Pagemarks
		Publication pub = this.publication;
		List<Integer> bookmarksToDelete = new ArrayList<>();

		Cursor bookmarkCursor = db.query(
				"pagemarks",
				ReaderUtils.getPagemarkColumns(),
				String.format("%s = ?", PageMarkColumn.PUBLICATION_CODE.columnName),
				new String[]{ pub.publicationCode },
				null, null, null
		);
		// Pagemarks are not reassigned: any that readPagemark cannot resolve is deleted by id once
		// the cursor is closed.
		while (bookmarkCursor.moveToNext()) {
			if (ReaderUtils.readPagemark(pub, bookmarkCursor) == null) // page couldn't be found, so we should delete it
				bookmarksToDelete.add(bookmarkCursor.getInt(PageMarkColumn.ID.ordinal()));
		}
		bookmarkCursor.close();

		SQLiteStatement deleteBookmarkStmt = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", "pagemarks", PageMarkColumn.ID.columnName));
		for (Integer id : bookmarksToDelete) {
			deleteBookmarkStmt.bindLong(1, id);
			deleteBookmarkStmt.executeUpdateDelete();
		}
		deleteBookmarkStmt.close();

		StoredTextTable.migratePreferences(db, publication);

		return true;
	}

}
