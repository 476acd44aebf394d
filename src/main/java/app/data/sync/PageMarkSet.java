/*
 * Reads a page-mark cursor into two lookups for one publication: a list of marks per chapter slot,
 * sorted by page index, and a set of mark types per page slot. Rows the reader turns into null are
 * skipped.
 */
package app.data.sync;

import android.database.Cursor;

import app.account.purchase.ReaderUtils;
import app.manifest.Publication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class PageMarkSet
{
    // Structures for easy indexing
    public List<List<PageMark>> marksByChapter;
    public List<EnumSet<PageMarkType>> typeSetsByPage;

    public PageMarkSet(Publication publication, Cursor cursor)
    {
        int chapterCount = publication.getChapters().size();
        marksByChapter = new ArrayList<List<PageMark>>(chapterCount);
        for(int chapNum = 0; chapNum < chapterCount; ++chapNum)
        {
            marksByChapter.add(new ArrayList<PageMark>());
        }
        // List of sets - one set per chunk, indexed by the chunk's running number (its level)
        int pageCount = publication.entryCount;
        typeSetsByPage = new ArrayList<EnumSet<PageMarkType>>(pageCount);
        for (int pageNum = 0; pageNum < pageCount; ++pageNum)
            typeSetsByPage.add(EnumSet.noneOf(PageMarkType.class));
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
        // runs and every list and set stays empty.
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            PageMark mark = ReaderUtils.readPagemark(publication, cursor);
            if (mark != null)
            {
                // The slots come from mark.page.publication.order and mark.page.chapter.level, and
                // a value at or above the chapter count or entry count throws
                // IndexOutOfBoundsException.
                marksByChapter.get(mark.page.publication.order).add(mark);
                typeSetsByPage.get(mark.page.chapter.level).add(mark.type);
            }
            cursor.moveToNext();
        }
        // Sort marks by page
        for (List<PageMark> marks : marksByChapter)
            Collections.sort(marks);
    }
}
