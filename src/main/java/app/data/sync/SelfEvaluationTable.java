/*
 * Stores a reader's per-statement ratings for a publication's chapters in the self_evaluation
 * table and reads them back as EvaluationRecord objects. Saves and lookups go through the shared
 * DatabaseGateway from getHelper, while cleanup, deletion and table creation use the
 * SQLiteDatabase they are handed. Every read selects the columns array and decodes the cursor by
 * enum ordinal in readEvaluation, which turns any row whose chapter or statement cannot be
 * resolved into null. deleteInvalidEvaluations uses that null to purge such rows, and
 * getUnsyncedEvaluations uses it to skip them.
 */
package app.data.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;
import app.manifest.PublicationHost;
import app.manifest.PublicationStructure;

public class SelfEvaluationTable {

	/**
	 * The order must match SelfEvaluationColumn's declaration order, because rows are read with
	 * getX(column.ordinal()) against queries built from this array.
	 */
	public static final String[] columns = {
			SelfEvaluationColumn.ID.toString(),
			SelfEvaluationColumn.PUBLICATION_CODE.toString(),
			SelfEvaluationColumn.CHAPTER_ID.toString(),
			SelfEvaluationColumn.STATEMENT_NUMBER.toString(),
			SelfEvaluationColumn.RATING.toString(),
			SelfEvaluationColumn.IS_UPLOADED.toString(),
			SelfEvaluationColumn.CREATED.toString(),
			SelfEvaluationColumn.UPDATED.toString() };

	public enum SelfEvaluationColumn {
		ID ("_id"),
		PUBLICATION_CODE ("publication_code"),
		CHAPTER_ID ("chapter_id"),
		STATEMENT_NUMBER ("statement_number"),
		RATING ("rating"),
		IS_UPLOADED ("is_uploaded"),
		CREATED ("created"),
		UPDATED ("updated");

		public String columnName;

		SelfEvaluationColumn(String name) {
			columnName = name;
		}

		@Override
		public String toString() {
			return columnName;
		}
	}

	/**
	 * There is one row per publication, chapter and statement: the UNIQUE constraint together with
	 * CONFLICT_REPLACE makes a new rating replace the earlier one. Because created is not
	 * supplied, the replacement row gets a fresh default created time. The rating must be 1 to 5
	 * and statementNumber above 0 to pass the table's CHECKs.
	 */
	public static void saveEvaluation(PublicationHost publicationHost, PublicationStructure chapter, int statementNumber, int rating, boolean isUploaded) {
		ContentValues evaluationData = new ContentValues();
		evaluationData.put(SelfEvaluationColumn.PUBLICATION_CODE.toString(), publicationHost.getSettings().publicationCode);
		evaluationData.put(SelfEvaluationColumn.CHAPTER_ID.toString(), chapter.identifier);
		evaluationData.put(SelfEvaluationColumn.STATEMENT_NUMBER.toString(), statementNumber);
		evaluationData.put(SelfEvaluationColumn.RATING.toString(), rating);
		evaluationData.put(SelfEvaluationColumn.IS_UPLOADED.toString(), isUploaded ? 1 : 0);
		// This is whole seconds since the epoch, truncated, so 5,999 ms gives 5.
		evaluationData.put(SelfEvaluationColumn.UPDATED.toString(), (int) (System.currentTimeMillis() / 1000));

		getHelper().insertWithConflict("self_evaluation", evaluationData, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void startSync(Publication pub) {
		ReaderUtils.startTrackingSync(pub, false);
	}

	/**
	 * Ids are collected first and deleted only after the cursor is closed, so the table is not
	 * changed while it is still being read. A row counts as invalid when readEvaluation returns
	 * null for it.
	 */
	public static void deleteInvalidEvaluations(SQLiteDatabase db, Publication publication) {
		List<Integer> invalidEvaluations = new ArrayList<>();

		String selectionForPub = String.format("%s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString());

		Cursor results = db.query(
				"self_evaluation",
				columns,
				selectionForPub,
				new String[]{publication.publicationCode},
				null, null, null
		);
		while (results.moveToNext()) {
			EvaluationRecord result = readEvaluation(publication, results);
			if (result == null)
				invalidEvaluations.add(results.getInt(SelfEvaluationColumn.ID.ordinal()));
		}
		results.close();

		SQLiteStatement deleteStatement = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", "self_evaluation", SelfEvaluationColumn.ID.toString()));
		for (Integer id : invalidEvaluations) {
			deleteStatement.bindLong(1, id);
			deleteStatement.executeUpdateDelete();
		}
		deleteStatement.close();
	}

	public static void deleteEvaluationsForPublication(SQLiteDatabase db, String publicationCode) {
		String selection = String.format("%s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString());
		db.delete("self_evaluation", selection, new String[] {
				publicationCode
		});
	}

	public static class EvaluationRecord {
		public long id;
		public PublicationStructure chapter;
		public int statementNumber;
		public int rating;
		public Integer updated;

		public EvaluationRecord(long id, String publicationCode, final PublicationStructure chapter, int statementNumber, int rating, int isUploaded, int created, Integer updated, Publication.Statement statement) {
			this.id = id;
			this.chapter = chapter;
			this.statementNumber = statementNumber;
			this.rating = rating;
			this.updated = updated;
		}
	}

	/**
	 * Rows are added exactly as readEvaluation returns them, so an unresolvable row appears here
	 * as a null entry; getUnsyncedEvaluations leaves such rows out instead.
	 */
	public static List<EvaluationRecord> getEvaluations(Publication publication, PublicationStructure chapter) {
		String whereQuery = String.format("%s = ? AND %s = ?", SelfEvaluationColumn.PUBLICATION_CODE.toString(), SelfEvaluationColumn.CHAPTER_ID.toString());
		String[] valueArgs = new String[] {publication.publicationCode, chapter.identifier};

		List<EvaluationRecord> results = new ArrayList<>();

		Cursor cursor = getHelper().rawQuery(buildSelectQuery() + " WHERE " + whereQuery, valueArgs);

		try {
			while (cursor.moveToNext())
				results.add(readEvaluation(publication, cursor));
		} finally {
			if (cursor != null)
				try { cursor.close(); } catch (Throwable ignored) { }
		}

		return results;
	}

	public static EvaluationRecord readEvaluation(Publication publication, Cursor cursor) {
		long id;
		String publicationCode;
		PublicationStructure chapter;
		int statementNumber;
		int rating;
		int isUploaded;
		Integer updated;
		int created;

		EvaluationRecord record;

		// Any NullPointerException, IllegalStateException or MissingItemException while reading
		// the row, or while looking up its chapter by id or its statement by number, makes the
		// whole record null rather than propagating.
		try {
			id = cursor.getLong(SelfEvaluationColumn.ID.ordinal());
			created = cursor.getInt(SelfEvaluationColumn.CREATED.ordinal());
			publicationCode = cursor.getString(SelfEvaluationColumn.PUBLICATION_CODE.ordinal());
			chapter = publication.getChapterById(cursor.getString(SelfEvaluationColumn.CHAPTER_ID.ordinal()));
			statementNumber = cursor.getInt(SelfEvaluationColumn.STATEMENT_NUMBER.ordinal());
			rating = cursor.getInt(SelfEvaluationColumn.RATING.ordinal());
			isUploaded = cursor.getInt(SelfEvaluationColumn.IS_UPLOADED.ordinal());
			// The isNull check keeps a missing update time as null, distinct from a stored 0.
			if (!cursor.isNull(SelfEvaluationColumn.UPDATED.ordinal()))
				updated = cursor.getInt(SelfEvaluationColumn.UPDATED.ordinal());
			else
				updated = null;

			record = new EvaluationRecord(id, publicationCode, chapter, statementNumber, rating, isUploaded, created, updated, publication.getStatement(statementNumber));
		}
		catch (NullPointerException | IllegalStateException | Publication.MissingItemException e) {
			record = null;
		}

		return record;
	}

	/**
	 * Returns a SELECT query for use across the table. WHERE statements will be appended to this.
	 * @return The base select query.
	 */
	public static String buildSelectQuery() {
		StringBuilder query = new StringBuilder();
		for (String column : SelfEvaluationTable.columns)
			query.append(column).append(",");

		// The loop leaves a trailing comma that the regex strips, giving "SELECT
		// _id,publication_code,...,updated FROM self_evaluation".
		return String.format("SELECT %s FROM %s", query.toString().replaceAll(",$", ""), "self_evaluation");
	}

	public static List<EvaluationRecord> getUnsyncedEvaluations(Publication publication) {
		List<EvaluationRecord> results = new ArrayList<>();

		// is_uploaded 0 marks ratings saved with isUploaded false. Only the publication code is
		// bound; the 0 is written into the SQL.
		String query = buildSelectQuery() + " WHERE " +
				SelfEvaluationColumn.PUBLICATION_CODE + " = ? " + " AND " +
				SelfEvaluationColumn.IS_UPLOADED + "= 0";

		String[] args = new String[] {publication.publicationCode};

		Cursor cursor = getHelper().rawQuery(query, args);
		try {
			while (cursor.moveToNext()) {
				EvaluationRecord record = readEvaluation(publication, cursor);
				if (record != null)
					results.add(record);
			}
		}
		finally {
			if (cursor != null)
				try { cursor.close(); } catch (Throwable ignored) { }
		}

		return results;
	}

	// ---- Database Management ---- //

	public static void createTable(SQLiteDatabase db) {
		StringBuilder queryBuilder = new StringBuilder();
		// created defaults to the insert time in epoch seconds via strftime('%s','now'), and the
		// UNIQUE triple is the constraint that saveEvaluation's replace acts on.
		queryBuilder.append("CREATE TABLE self_evaluation ( ")
				.append(SelfEvaluationColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(SelfEvaluationColumn.PUBLICATION_CODE).append(" TEXT NOT NULL, ")
				.append(SelfEvaluationColumn.CHAPTER_ID).append(" TEXT NOT NULL, ")
				.append(SelfEvaluationColumn.STATEMENT_NUMBER).append(" INTEGER NOT NULL CHECK (").append(SelfEvaluationColumn.STATEMENT_NUMBER).append(" > 0), ")
				.append(SelfEvaluationColumn.RATING).append(" INTEGER NOT NULL CHECK (")
				.append(SelfEvaluationColumn.RATING).append(" > 0 AND ").append(SelfEvaluationColumn.RATING).append(" < 6), ")
				.append(SelfEvaluationColumn.IS_UPLOADED).append(" INTEGER NOT NULL CHECK (").append(SelfEvaluationColumn.IS_UPLOADED).append(" IN (0, 1)) DEFAULT 0, ")
				.append(SelfEvaluationColumn.CREATED).append(" INTEGER NOT NULL DEFAULT (strftime('%s','now'))")
				.append(",").append(SelfEvaluationColumn.UPDATED).append(" INTEGER NULL")
				.append(",").append("UNIQUE(").append(SelfEvaluationColumn.PUBLICATION_CODE).append(", ").append(SelfEvaluationColumn.CHAPTER_ID)
				.append(", ").append(SelfEvaluationColumn.STATEMENT_NUMBER).append(")")
				.append(");");
		db.execSQL(queryBuilder.toString());
	}
	public static DatabaseGateway helper;

	/**
	 * The gateway is created on the first call and then shared by every static method here; a
	 * gateway assigned to the public field before that is used instead.
	 */
	public static DatabaseGateway getHelper() {
		if (helper == null)
			helper = new DatabaseGateway();
		return helper;
	}

}
