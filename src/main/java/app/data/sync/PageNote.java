/*
 * Holds one note on a publication page with its id, rank and optional section id, and orders notes
 * by the page's index.
 */
package app.data.sync;

import app.manifest.PublicationStructure;

public class PageNote implements Comparable
{
    public int id;
    public PublicationStructure.Page page;
    public String note;
    public int rank;
    public Integer sectionId;

    public PageNote(int id, String publicationCode, PublicationStructure.Page page, String note, int rank, int officialId, boolean isFolioNumber, Integer sectionId)
    {
        this.id = id;
        this.page = page;
        this.note = note;
        this.rank = officialId;
        this.sectionId = sectionId;
    }

    @Override
    public int compareTo(Object o)
    {
        PageNote other = (PageNote)o;
        // A lower page index sorts first, and an argument that is not a PageNote throws
        // ClassCastException.
        return page.index - other.page.index;
    }



}
