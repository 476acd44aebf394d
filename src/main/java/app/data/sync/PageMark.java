/*
 * Holds one mark of a given type on one publication page, ordered against other marks by the
 * page's index.
 */
package app.data.sync;

import app.manifest.PublicationStructure;

public class PageMark  implements Comparable
{
    public int id;
    public PublicationStructure.Page page;
    public PageMarkType type;

    public PageMark(int id, String publicationCode, PublicationStructure.Page page, PageMarkType mark, int officialId)
    {
        this.id = id;
        this.page = page;
        this.type = mark;
    }

    @Override
    public int compareTo(Object o)
    {
        PageMark other = (PageMark)o;
        // The result is negative when this page's index is lower, so sorting puts earlier pages
        // first.
        return page.index - other.page.index;
    }
}
