/*
 * Inserts one pagemark row with mark value 4 on ch2/page2.html straight into the pagemarks table,
 * then opens the reader and the global pagemark list from the chapter list footer. A click on the
 * row moves to the marked page and closes the drawer. The row's close button shows a confirmation,
 * and the pagemark is deleted only after the positive button.
 */
package app.reader.navigation;

import static app.reader.navigation.NoteEditorViewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.account.purchase.ReaderUtils;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** The reader's list of all pagemarks leads to a pagemark's page and removes one after asking. */
public class PagemarkAdapterTest extends AppTest {

    @Test
    public void aRowGoesToThePageAndRemoveAsksThenDeletes() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "testpub");
        mark.put("page_id", "ch2/page2.html");
        mark.put("mark", 4);
        ReaderUtils.getPagemarksDatabase().insert("pagemarks", mark);
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        DrawerLayout drawer = reader.findViewById(R.id.reader_drawer_layout);
        // Opens the drawer at once, without animation, so the footer row is reachable without
        // sliding.
        drawer.openDrawer(GravityCompat.START, false);
        ViewGroup footer = (ViewGroup) row(reader.chapterList, 2);
        footer.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).performClick();
        RecyclerView list = reader.findViewById(R.id.reader_global_pagemark_list_recyclerview);
        // Two rows: a header for chapter two and the pagemark row under it.
        waitFor("the pagemark row", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Chapter two", ((TextView) row(list, 0).findViewById(R.id.reader_global_list_chapter_item_text)).getText().toString());
        assertEquals("Next steps", ((TextView) row(list, 1).findViewById(R.id.reader_pagemark_list_item_chunk_name)).getText().toString());
        row(list, 1).performClick();
        assertEquals("ch2/page2.html", reader.getCurrentPage().pageId);
        // ch2/page2.html is pager index 4.
        assertEquals(4, reader.getPageFragment().pager.getCurrentItem());
        // Runs the drawer's closing animation, which the row click started.
        NoteEditorViewTest.slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        row(list, 1).findViewById(R.id.reader_pagemark_list_item_close_button).performClick();
        reader.getSupportFragmentManager().executePendingTransactions();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("confirmdialog")).getDialog();
        // The question names the mark's type. The count is still 2 while the dialog is open, so
        // nothing is removed before the positive button.
        assertEquals("Remove the pagemark \"Test me\" from this page?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Zero rows means the chapter header went with its only pagemark.
        waitFor("the pagemark removed", () -> list.getAdapter().getItemCount() == 0);
    }
}
