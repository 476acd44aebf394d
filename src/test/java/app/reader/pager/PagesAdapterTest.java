/*
 * Puts a note and a pagemark with mark value 1 on ch1/page1.html into storage, then opens the
 * reader on its first page and waits for both icons. confirm clicks the first icon, which is the
 * pagemark while both are shown, and returns the confirmation dialog. After the removal is
 * confirmed only the note icon is left, and a click on it opens the editor on that note's id and
 * text.
 */
package app.reader.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.account.purchase.ReaderUtils;
import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** The icons on a page: a pagemark icon asks before removing its mark, a note icon opens the note. */
public class PagesAdapterTest extends AppTest {

    /**
     * Clicks whichever icon is at index 0. The test relies on the pagemark icon coming before the
     * note icon.
     */
    private static AlertDialog confirm(ReaderActivity reader, ViewGroup icons) {
        icons.getChildAt(0).performClick();
        reader.getSupportFragmentManager().executePendingTransactions();
        // Commits the queued dialog fragment so it can be found by the tag "confirmdialog".
        return (AlertDialog) ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("confirmdialog")).getDialog();
    }

    @Test
    public void pagemarkIconAsksBeforeRemovingAndNoteIconOpensTheNote() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        ContentValues note = new ContentValues();
        note.put("publication_code", "testpub");
        note.put("page_id", "ch1/page1.html");
        note.put("note", "On the first page");
        long id = ReaderUtils.insertNote(note);
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "testpub");
        mark.put("page_id", "ch1/page1.html");
        mark.put("mark", 1);
        ReaderUtils.getPagemarksDatabase().insert("pagemarks", mark);
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Pager position 0 is the first page, ch1/page1.html, where both rows were put.
        ViewGroup icons = ((ViewGroup) reader.getPageFragment().adapter.webViewAt(0).getParent()).findViewById(R.id.pagemarks_notes_holder);
        waitFor("the page's icons", () -> icons.getChildCount() == 2);

        AlertDialog dialog = confirm(reader, icons);
        assertEquals("Remove the pagemark \"Needs work\" from this page?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One icon left means only the pagemark went.
        waitFor("the pagemark icon gone", () -> icons.getChildCount() == 1);

        // No editor is open before the note icon is clicked.
        assertNull(reader.sidebarView.noteEditor);
        // With the pagemark gone, index 0 now holds the note icon.
        icons.getChildAt(0).performClick();
        assertEquals(id, reader.sidebarView.noteEditor.noteId);
        assertEquals("On the first page", reader.sidebarView.noteEditor.textField.getText().toString());
    }
}
