/*
 * Sets up the reader's toolbar menu and a hidden development menu. When no host toolbar is given,
 * the reader menu is inflated into the reader's own toolbar and its item clicks go through
 * handleMenuItem to ReaderMenuListener. A long press on whichever toolbar is used opens the PIN
 * dialog, whose OK handler can open the development popup, and each popup item is passed to
 * DevelopmentMenu. The own toolbar's navigation button calls goBack.
 */
package app.reader.navigation;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.manifest.PublicationActivity;

import uk.velteza.wps.R;

/**
 * ReaderMenu handles the menu inside the reader.
 */
public class ReaderMenu {
    public PublicationActivity activity;
    public DevelopmentMenu developmentMenu;

    /**
     * While true, hideDevelItem removes the devel item from the inflated reader menu.
     */
    public boolean develHidden = true;

    /**
     * Either the host toolbar or the own toolbar; the development popup is anchored to it.
     */
    public View toolbar;
    public ReaderMenuListener listener;

    public interface ReaderMenuListener {
        void addPagemark();
        void goBack();
        void addNote();
    }

    public ReaderMenu(PublicationActivity activity, Toolbar hostToolbar, Toolbar own, DevelopmentMenu developmentMenu, ReaderMenuListener listener) {
        this.activity = activity;
        this.developmentMenu = developmentMenu;
        this.listener = listener;

        // With a host toolbar, its menu is not touched here; only the own toolbar gets the reader
        // menu and its item listener.
        if (hostToolbar == null) {
            own.inflateMenu(R.menu.reader_menu);
            Menu menu = own.getMenu();
            hideDevelItem(menu);
            own.setOnMenuItemClickListener(new ToolbarMenuListener(this));

            this.toolbar = own;
        } else {
            this.toolbar = hostToolbar;
        }

        // The long-press PIN entry goes on whichever toolbar was chosen, while the navigation
        // click below is set on the own toolbar.
        this.toolbar.setOnLongClickListener(new ToolbarLongClickListener(this));
        own.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    /**
     * Must run after the menu is inflated, since it removes the item from the built menu.
     */
    public final void hideDevelItem(Menu menu) {
        if (develHidden) {
            menu.removeItem(R.id.reader_menu_devel);
        }
    }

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
        // Returns false for every item, including ids not listed above.
        return false;
    }

    /**
     * Empty, so the menu saves nothing across recreation.
     */
    public void saveState(Bundle state) {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public final void showDevelMenu() {
        // A new popup is built and inflated on every call, anchored to the chosen toolbar.
        PopupMenu popupMenu = new PopupMenu(activity, toolbar);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.reader_devel_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new DevelMenuCallback(this));
        popupMenu.show();
    }

    public static class PinDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();

            EditText input = new EditText(activity);
            // Number-only input with masked characters, as suits a PIN.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("PIN");
            builder.setView(input);
            builder.setPositiveButton(R.string.dialog_ok, new PinConfirmListener(this, input));
            // Cancel has no listener, so it only closes the dialog.
            builder.setNegativeButton(R.string.dialog_cancel, null);
            return builder.create();
        }
    }


}
