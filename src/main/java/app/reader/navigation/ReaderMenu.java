package app.reader.navigation;

import a.a.e.V;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;

import app.manifest.PublicationActivity;

import uk.velteza.wps.R;

/**
 * ReaderMenu handles the menu inside the reader.
 */
public class ReaderMenu {
    /**
     * Hosting activity; also the context for the devel popup.
     */
    public PublicationActivity session;
    public ChapterList chapters;

    /**
     * While true, the devel item is removed from the inflated toolbar menu.
     */
    public boolean develHidden = true;

    public View toolbar;
    public ReaderMenuListener listener;

    public interface ReaderMenuListener {
        void addPagemark();
        void goBack();
        void addNote();
    }

    /**
     * If hostToolbar is null, the menu is inflated into own and own becomes the toolbar. Otherwise
     * hostToolbar is used and gets no menu or item listener here. own must be non-null in both
     * cases, because its navigation listener is always set.
     */
    public ReaderMenu(PublicationActivity session, Toolbar hostToolbar, Toolbar own, ChapterList chapters, ReaderMenuListener listener) {
        this.session = session;
        this.chapters = chapters;
        this.listener = listener;

        if (hostToolbar == null) {
            own.b(R.menu.reader_menu);
            Menu menu = own.getMenu();
            // Runs right after inflation so the devel item never shows while develHidden is set.
            hideDevelItem(menu);
            own.setOnMenuItemClickListener(new ToolbarMenuListener(this));

            this.toolbar = own;
        } else {
            this.toolbar = hostToolbar;
        }

        // The long-press listener goes on whichever toolbar was chosen, so the PIN dialog is
        // reachable from either one.
        this.toolbar.setOnLongClickListener(new ToolbarLongClickListener(this));
        own.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    public final void hideDevelItem(Menu menu) {
        if (develHidden) {
            menu.removeItem(R.id.reader_menu_devel);
        }
    }

    /**
     * Item ids not listed are ignored. The method always returns false, even for handled items.
     */
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reader_menu_add_pagemark:
                listener.addPagemark();
                break;
            case R.id.reader_menu_add_note:
                listener.addNote();
                break;
            case R.id.reader_menu_devel:
                showDevelMenu();
                break;
        }
        return false;
    }

    /**
     * Intentionally empty; nothing of the menu is saved or restored.
     */
    public void saveState(Bundle state) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * The popup is anchored to the active toolbar and filled from reader_devel_menu before it is
     * shown.
     */
    public final void showDevelMenu() {
        V popupMenu = new V(session, toolbar);
        a.a.d.f inflater = new a.a.d.f(popupMenu.a_5);
        inflater.inflate(R.menu.reader_devel_menu, popupMenu.b);
        popupMenu.d = new DevelMenuCallback(this);
        popupMenu.c.d();
    }

    /**
     * Dialog asking for a numeric PIN, shown masked like a password.
     */
    public static class PinDialogFragment extends a.k.a.d {
        @Override
        public Dialog g(Bundle savedInstanceState) {
            a.k.a.j activity = e();

            EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());

            a.a.a.m.a_2 builder = new a.a.a.m.a_2(activity);
            AlertController.a_2 params = builder.a_5;
            params.f = "PIN";
            params.z = input;
            params.y = 0;
            // The dialog is built with the E flag set to false.
            params.E = false;
            // Cancel has no listener and only closes the dialog.
            builder.b(R.string.dialog_ok, new PinConfirmListener(this, input));
            builder.a(R.string.dialog_cancel, null);
            return builder.a();
        }
    }


}
