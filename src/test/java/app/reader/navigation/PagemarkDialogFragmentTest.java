/*
 * Opens the add-pagemark dialog from the toolbar at pager position 3 and checks its list of six
 * types. A tap on the third type marks the page: an icon appears on the page and a marker on the
 * first chunk in chapter two's contents. The dialog then shows that type as selected, and a second
 * tap on it removes the mark from both places. dialogList reuses the shared menu helper and reads
 * the AlertDialog's ListView from the fragment tagged "pagemark".
 */
package app.reader.navigation;

import static app.reader.navigation.NoteEditorViewTest.icons;
import static app.reader.navigation.NoteEditorViewTest.menu;
import static app.reader.navigation.NoteEditorViewTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import testing.AppTest;
import testing.Books;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/** Pagemarks added from the dialog of the reader's menu: a tap toggles a type on the current page. */
public class PagemarkDialogFragmentTest extends AppTest {

    /**
     * Opens the dialog anew on each call, so the second call shows the state after the first tap.
     */
    private static ListView dialogList(ReaderActivity reader) {
        menu(reader, R.id.reader_menu_add_pagemark);
        PagemarkDialogFragment fragment = (PagemarkDialogFragment) reader.getSupportFragmentManager().findFragmentByTag("pagemark");
        return ((AlertDialog) fragment.getDialog()).getListView();
    }

    @Test
    public void aTapInTheDialogTogglesATypeShownOnThePageAndInTheContents() throws Exception {
        signIn("pupil", "secret");
        Books.install(app, "testpub");
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("fs_publication_code", "testpub");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Position 3 is ch2/page1.html, the first page of chapter two. That is why the marker is
        // checked on chapter two's first chunk row below.
        reader.getPageFragment().pager.setCurrentItem(3);
        ListView list = dialogList(reader);
        assertEquals(6, list.getCount());
        assertEquals("I know this", ((TextView) list.getChildAt(0).findViewById(R.id.mark_list_item_text)).getText().toString());
        assertEquals("Ask for help", ((TextView) list.getChildAt(5).findViewById(R.id.mark_list_item_text)).getText().toString());
        // Index 2 is the third type. A tap applies it and dismisses the dialog, so its fragment is
        // gone afterwards.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reader.getSupportFragmentManager().findFragmentByTag("pagemark"));

        ViewGroup holder = icons(reader).findViewById(R.id.pagemarks_notes_holder);
        waitFor("the pagemark icon", () -> holder.getChildCount() == 1);
        // Row 1 of the chapter list is chapter two.
        row(reader.chapterList, 1).findViewById(R.id.reader_chapter_list_view_button).performClick();
        RecyclerView chunks = reader.chapterContentsView.chunkList;
        assertEquals(View.VISIBLE, row(chunks, 0).findViewById(R.id.reader_chapter_contents_chunk_item_pagemark).getVisibility());
        // Only the chunk that holds the marked page shows the marker. Other chunks keep the space
        // but are invisible.
        assertEquals(View.INVISIBLE, row(chunks, 1).findViewById(R.id.reader_chapter_contents_chunk_item_pagemark).getVisibility());

        ListView again = dialogList(reader);
        // The background is polled rather than checked at once. The type already on the page gets
        // a ColorDrawable in the selected-item color.
        waitFor("the type marked", () -> again.getChildAt(2).getBackground() instanceof ColorDrawable);
        assertEquals(ContextCompat.getColor(reader, R.color.material_selected_item),
                ((ColorDrawable) again.getChildAt(2).getBackground()).getColor());
        // Tapping a type that is already on the page removes it.
        shadowOf(again).performItemClick(2);
        waitFor("the pagemark removed", () -> holder.getChildCount() == 0);
        waitFor("the contents' pagemark hidden",
                () -> row(chunks, 0).findViewById(R.id.reader_chapter_contents_chunk_item_pagemark).getVisibility() == View.INVISIBLE);
    }
}
