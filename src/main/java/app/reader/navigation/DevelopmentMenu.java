/*
 * Provides developer-only actions for the open publication in the reader: seeding notes,
 * pagemarks, progress and performance data with sample or random values, clearing that
 * publication's data, and showing diagnostic dialogs and toasts. onMenuItemSelected is the single
 * entry point; it switches on the chosen menu item id and calls either the seeding methods here or
 * static table helpers. The activity and publication set in the constructor are shared by every
 * action, so the menu must be built for the publication currently shown.
 */
package app.reader.navigation;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.account.purchase.ReaderUtils;
import app.data.sync.NoteColumn;
import app.data.sync.PageMarkColumn;
import app.data.sync.PageMarkType;
import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.data.sync.PublicationCleanupTask;
import app.data.sync.PublicationTable;
import app.data.sync.InfoDatabaseHelper;
import app.data.sync.RandomScoreSeeder;
import app.manifest.Publication;
import app.manifest.PublicationStructure;
import app.reader.ui.MessageDialogFragment;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.velteza.wps.R;

/**
 * Internal development menu for the application.
 */
public class DevelopmentMenu {

  /** Simple fragment to test how fonts work in the reader. */
  public static class FontDemoDialogFragment extends DialogFragment {
    /**
     * Builds an alert dialog titled "Fonts" whose body is the font demo layout and which adds no
     * buttons.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      FragmentActivity activity = getActivity();
      LayoutInflater inflater = getActivity().getLayoutInflater();
      // The layout is inflated with no parent because the dialog supplies its own container when
      // setView attaches it.
      View dialogLayout = inflater.inflate(R.layout.reader_devel_font_demo, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Fonts");
      builder.setView(dialogLayout);
      return builder.create();
    }
  }

  /** Activity that created this options menu. */
  public ReaderActivity activity;
  /**
   * Publication whose code and chapters every seeding, cleanup and info action works on.
   */
  public Publication publication;

  /**
   * @param activity the activity that is using the menu
   * @param publication for use when seeding/clearing data
   */
  public DevelopmentMenu(ReaderActivity activity, Publication publication) {
    this.activity = activity;
    this.publication = publication;
  }

  /**
   * Inserts sample notes through ReaderUtils.insertNote. Two publication codes get fixed note
   * texts on fixed page ids; any other publication gets a random spread of generic notes over all
   * its chapters. Each call adds further rows on top of any already stored.
   */
  public final void addFakeNotes() {
    if ("sci_rg".equals(publication.publicationCode)) {
      // One ContentValues is reused for every insert in this branch: the publication code is put
      // once, and each insert takes whatever page id and note text were put last, so changing only
      // the note text keeps the next note on the same page.
      ContentValues cv = new ContentValues();
      cv.put(NoteColumn.PUBLICATION_CODE.columnName, publication.publicationCode);
      cv.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/nervous_system.html");
      cv.put(NoteColumn.NOTE.columnName, "Synapses - a synapse carries CHEMICAL signals between neurones");
      ReaderUtils.insertNote(cv);
      cv.put(NoteColumn.NOTE.columnName, "Reflex action - signal bypasses the brain and goes via the spinal cord so it is faster. The signal THEN goes to the brain.");
      ReaderUtils.insertNote(cv);

      // Switching the page id here moves the following three notes to the eye page while the
      // publication code carries over.
      cv.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/eye.html");
      cv.put(NoteColumn.NOTE.columnName, "REMEMBER rods and cones. Cones are colour. Rods are dim.");
      ReaderUtils.insertNote(cv);
      cv.put(NoteColumn.NOTE.columnName, "Close objects - lense is fat. Far objects - lense is thin.");
      ReaderUtils.insertNote(cv);
      cv.put(NoteColumn.NOTE.columnName, "Radials make the pupil larger. Circulars make it smaller.");
      ReaderUtils.insertNote(cv);

      cv.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/hormones.html");
      cv.put(NoteColumn.NOTE.columnName, "Diabetes means not having enough insulin so blood sugar is too high");
      ReaderUtils.insertNote(cv);
      cv.put(NoteColumn.NOTE.columnName, "I need to practice labelling endocrine organs");
      ReaderUtils.insertNote(cv);

      cv.put(NoteColumn.PAGE_ID.columnName, "sci_rg/humans_as_organisms/menstrual_cycle.html");
      cv.put(NoteColumn.NOTE.columnName, "I don't understand what the corpus luteum is - ask teacher");
      ReaderUtils.insertNote(cv);
      cv.put(NoteColumn.NOTE.columnName, "Oestrogen thickens the lining - replaced by progesterone which maintains the lining ");
      ReaderUtils.insertNote(cv);

    } else if ("mytext".equals(publication.publicationCode)) {
      // Fixed notes like these put no NEEDS_SYNC value, unlike the random branch below.
      ContentValues cv = new ContentValues();
      cv.put(NoteColumn.PUBLICATION_CODE.columnName, publication.publicationCode);
      cv.put(NoteColumn.PAGE_ID.columnName, "mytext/man_couldnt_lose/man_couldnt_lose.html");
      cv.put(NoteColumn.NOTE.columnName, "Ask teacher what 'eerie' means. Still don't understand.");
      ReaderUtils.insertNote(cv);
    } else {
      // default to a random insertion across chapters.
      Random r = new Random();
      List<String> msgs = new ArrayList<>();
      msgs.add("This is a sample note of a shortish length.");
      msgs.add("I would like to find out more about this subject but who has the relevant resources?");
      msgs.add("Well isn't this an uninteresting topic. Maybe I should give up and become a geologist instead.");
      msgs.add("What should I have for tea? Burger and chips? Oooh perhaps I could get one of those yummy chocolate cakes from across the road.");
      msgs.add("Gah. I'm just not getting this at all.");
      for (PublicationStructure chapter: publication.getChapters()) {
        // The bound is drawn afresh on every test, so the loop stops at the first index not below
        // a new draw from 0 to 2; each chapter gets zero, one or two notes, for example draws of 2
        // then 0 give exactly one note.
        for (int i = 0; i < r.nextInt(3); i++) {
          ContentValues cv = new ContentValues();
          cv.put(NoteColumn.PUBLICATION_CODE.columnName, publication.publicationCode);
          // The page comes from randomPageId within the chapter, and the text is one of the five
          // messages picked uniformly.
          cv.put(NoteColumn.PAGE_ID.columnName, chapter.randomPageId());
          cv.put(NoteColumn.NOTE.columnName, msgs.get(r.nextInt(msgs.size())));
          // Only the randomly placed notes are flagged for sync.
          cv.put(NoteColumn.NEEDS_SYNC.columnName, 1);
          ReaderUtils.insertNote(cv);
        }
      }
    }
  }

  /**
   * Inserts random pagemarks straight into the "pagemarks" table, storing each mark as a
   * PageMarkType ordinal, the same encoding MarkClickListener and the pagemark dialog's loader
   * use.
   */
  public final void addFakePagemarks() {
    Random r = new Random();
    for (PublicationStructure chapter: publication.getChapters()) {
      // As with the notes, the bound is redrawn on every test, so each chapter gets between zero
      // and four marks.
      for (int i = 0; i < r.nextInt(5); i++) {
        ContentValues cv = new ContentValues();
        cv.put(PageMarkColumn.PUBLICATION_CODE.columnName, publication.publicationCode);
        cv.put(PageMarkColumn.PAGE_ID.columnName, chapter.randomPageId());
        // A draw of 2 stores the third declared PageMarkType; the same type may land twice on a
        // page since existing marks are not checked.
        cv.put(PageMarkColumn.MARK.columnName, r.nextInt(PageMarkType.values().length));
        ReaderUtils.getPagemarksDatabase().insert("pagemarks", cv);
      }
    }
  }

  /**
   * Runs the action for a development menu item id; readerMenu is only used by the hide-self
   * entry, and ids not listed reach the default branch without any effect.
   */
  public void onMenuItemSelected(int menuItemId, ReaderMenu readerMenu) {
    switch (menuItemId) {
      case R.id.reader_devel_menu_copy_db:
        ReaderUtils.ensureStoragePermission(activity);
        break;
      case R.id.reader_devel_menu_sync_tracking_data:
        // Only requests the sync; the toast reports the request, not a finished sync.
        ReaderUtils.startTrackingSync(publication, true);
        Toast.makeText(activity,
          "Requested tracking-data sync for " + publication.publicationCode, Toast.LENGTH_SHORT)
          .show();
        break;
      case R.id.reader_devel_menu_add_fake_notes:
        addFakeNotes();
        break;
      case R.id.reader_devel_menu_add_fake_pagemarks:
        addFakePagemarks();
        break;
      case R.id.reader_devel_menu_add_fake_performance:
        // Performance rows are seeded by the seeder task inside a PerformanceTable transaction.
        PerformanceTable.getInstance().runTransaction(new RandomScoreSeeder(publication));
        break;
      case R.id.reader_devel_menu_add_fake_progress:
        ProgressTable.seedRandomProgress(publication);
        break;
      case R.id.reader_devel_menu_clean_publication_data:
        // Cleanup runs as a transaction on the info database; the toast is shown as soon as that
        // call returns.
        InfoDatabaseHelper.getInstance().runTransaction(new PublicationCleanupTask(publication));
        Toast.makeText(activity,
          "Cleaned publication data for " + publication.publicationCode, Toast.LENGTH_SHORT)
          .show();
        break;
      // Runs the same seeding as the four separate entries, in this order: notes, pagemarks,
      // progress, then performance.
      case R.id.reader_devel_menu_debug_add_all_fake_data:
        addFakeNotes();
        addFakePagemarks();
        ProgressTable.seedRandomProgress(publication);
        PerformanceTable.getInstance().runTransaction(new RandomScoreSeeder(publication));
        break;
      case R.id.reader_devel_menu_show_current_page:
        // Shows the current page's publication identifier, chapter label and file name as read
        // from the activity at the moment of selection.
        PublicationStructure.Page page = activity.getCurrentPage();
        MessageDialogFragment.show(activity, "Current page",
          "chapter: " + page.publication.identifier
            + "\nchunk: " + page.chapter.label
            + "\npage: " + page.fileName
        );
        break;
      case R.id.reader_devel_menu_show_display_stats:
        // Pixel sizes come from the display metrics, while the dp sizes and font scale come from
        // the configuration.
        Resources res = activity.getResources();
        int widthPixels = res.getDisplayMetrics().widthPixels;
        int heightPixels = res.getDisplayMetrics().heightPixels;
        int heightDp = res.getConfiguration().screenHeightDp;
        int widthDp = res.getConfiguration().screenWidthDp;
        float fontScale = res.getConfiguration().fontScale;

        int density = res.getDisplayMetrics().densityDpi;
        String density_name;
        // Only the listed standard density buckets get a name; any other value, such as 420, is
        // shown with "(unknown)" next to its number.
        switch (density) {
          case DisplayMetrics.DENSITY_TV:
            density_name = "(tv)";
            break;
          case DisplayMetrics.DENSITY_LOW:
            density_name = "(low)";
            break;
          case DisplayMetrics.DENSITY_MEDIUM:
            density_name = "(medium)";
            break;
          case DisplayMetrics.DENSITY_HIGH:
            density_name = "(high)";
            break;
          case DisplayMetrics.DENSITY_XHIGH:
            density_name = "(xhigh)";
            break;
          case DisplayMetrics.DENSITY_XXHIGH:
            density_name = "(xxhigh)";
            break;
          default:
            density_name = "(unknown)";
            break;
        }

        int screenLayout = res.getConfiguration().screenLayout;
        String longness;
        // screenLayout packs several fields into one int, so each switch first masks out its own
        // field; an undefined field masks to 0 and prints as "longness unknown (0)" or "size
        // unknown(0)".
        switch (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) {
          case Configuration.SCREENLAYOUT_LONG_NO:
            longness = "notlong";
            break;
          case Configuration.SCREENLAYOUT_LONG_YES:
            longness = "long";
            break;
          default:
            longness = "longness unknown (" +(screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)+ ")";
            break;
        }

        String sLayout;
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
          case Configuration.SCREENLAYOUT_SIZE_LARGE:
            sLayout = "large";
            break;
          case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            sLayout = "normal";
            break;
          case Configuration.SCREENLAYOUT_SIZE_SMALL:
            sLayout = "small";
            break;
          case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            sLayout = "xlarge";
            break;
          default:
            sLayout = "size unknown("+ (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + ")";
            break;
        }

        // The grade offset comes from ReaderUtils and is shown as a plain integer.
        String deltaFontStatus = Integer.toString(ReaderUtils.getGradeOffset(activity));

        MessageDialogFragment.show(activity, "Display stats",
          "Screen width: " + widthPixels + "\n"
            + "Screen Height: " + heightPixels + "\n"
            + "Width (dp): " + widthDp + "\n"
            + "Height (dp): " + heightDp + "\n"
            + "Layout: " + sLayout + " " + longness + "\n"
            + "Font scale: " + fontScale + "\n"
            + "Density DPI: " + density + " " + density_name + "\n"
            + "Grade offset: " + deltaFontStatus
        );
        break;
      case R.id.reader_devel_menu_show_buildinfo:
        // The module version is looked up in the publication table by code and placed between the
        // build info text and the revision info.
        MessageDialogFragment.show(activity, "Build info",
          ReaderUtils.getBuildInfo(activity)
            + "Publication code: " + publication.publicationCode
            + "\nModule version: " + PublicationTable.findByCode(publication.publicationCode).version
            + "\n\nModule revision info: \n" + publication.revisionInfo
        );
        break;
      case R.id.reader_devel_menu_dump_fragment_manager:
        // Dumps the fragment manager state with an empty prefix to standard output; the
        // PrintWriter flushes on each println so the lines reach logcat straight away.
        activity.getSupportFragmentManager().dump(
          "",
          null,
          new PrintWriter(System.out, true),
          null
        );
        Toast.makeText(activity, "See logcat for fragment-manager debug info", Toast.LENGTH_SHORT).show();
        break;
      case R.id.reader_devel_menu_hide_self:
        // The flag is set before the refresh so the rebuilt menu leaves the development item out.
        readerMenu.develHidden = true;
        // trigger update to menu to remove it
        if (readerMenu.toolbar instanceof Toolbar) {
          readerMenu.hideDevelItem(((Toolbar) readerMenu.toolbar).getMenu());
        } else {
          readerMenu.activity.invalidateOptionsMenu();
        }
        break;
      case R.id.reader_devel_menu_enable_webview_inspector:
        String text;
        // WebView content debugging exists from KitKat, API 19, so older devices only get an
        // explanatory toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          WebView.setWebContentsDebuggingEnabled(true);
          text = "WebView inspector enabled";
        } else {
          text = "WebView inspector requires Android 4.4 or above";
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        break;
      case R.id.reader_devel_menu_font_demo:
        FontDemoDialogFragment demoFragment = new FontDemoDialogFragment();
        // Shown through the activity's fragment manager under the tag "fontdemo".
        demoFragment.show(activity.getSupportFragmentManager(), "fontdemo");
        break;
      default:
        String msg = "unhandled development-menu entry " + menuItemId;
        break;
    }
  }
}
