/*
 * Maps each notes-table column to its SQL name. toString returns that name, so the constants can
 * be concatenated straight into SQL strings.
 */
package app.data.sync;

public enum NoteColumn {
	ID("_id"),
	PUBLICATION_CODE("publication_code"),
	PAGE_ID("page_id"),
	NOTE("note"),
	CREATED("created"),
	UPDATED("updated"),
	NEEDS_SYNC("needs_sync"),
	SERVER_ID("server_id");

	public String columnName;

	NoteColumn(String columnName) {
		this.columnName = columnName;
	}
	
	@Override
	public String toString() {
		return columnName;
	}
}
