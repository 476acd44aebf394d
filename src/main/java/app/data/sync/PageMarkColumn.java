/*
 * Maps each page-mark table column to its SQL name, and toString returns that name so a constant
 * can go straight into query text.
 */
package app.data.sync;

public enum PageMarkColumn
{
    ID("_id"),                                  // 0
    PUBLICATION_CODE("publication_code"),       // 1
    PAGE_ID("page_id"),                         // 2
    MARK("mark"),                               // 3
    CREATED("created");                         // 4

    public String columnName;

    PageMarkColumn(String text)
    {
        this.columnName = text;
    }

    public String toString()
    {
        return columnName;
    }
}
