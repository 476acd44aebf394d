/*
 * Runs the reading screen for one publication. It builds the toolbar, the drawer, the sidebar
 * lists and a single pager fragment tagged "page", then picks a starting page from the intent
 * extras or the saved state. Most page changes go through navigateToPage, which calls showPage to
 * record history and update the sidebar before the pager is moved; pager swipes call showPage
 * alone. Loader callbacks push progress, pagemarks and notes into the sidebar views, and note
 * editor callbacks write notes through ReaderUtils. currentPage and pageHistory are shared by all
 * these paths and are saved in the instance state bundle, and currentPage also in the
 * publication's preferences on stop.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.sync.NoteColumn;
import app.data.sync.NotesByPage;
import app.data.sync.PageMark;
import app.data.sync.PageMarkSet;
import app.data.sync.PageMarkType;
import app.data.sync.PageNote;
import app.manifest.Publication;
import app.manifest.PublicationActivity;
import app.manifest.PublicationPrefs;
import app.manifest.PublicationStructure;
import app.reader.ui.ConfirmDialogFragment;
import app.reader.ui.GradeSettingsDialogFragment;
import app.blob.ui.BlobBaseActivity;
import app.reader.navigation.ChapterContentsAdapter;
import app.reader.navigation.ChapterListAdapter;
import app.reader.navigation.DevelopmentMenu;
import app.reader.navigation.DrawableCache;
import app.reader.navigation.DrawerController;
import app.reader.navigation.NoteEditorView;
import app.reader.navigation.NoteListAdapter;
import app.reader.navigation.GlobalNoteListAdapter;
import app.reader.navigation.PageHistory;
import app.reader.navigation.PagemarkAdapter;
import app.reader.navigation.PagemarkDialogFragment;
import app.reader.navigation.PagemarkLoaders;
import app.reader.navigation.PollScheduler;
import app.reader.navigation.ReaderActivityHolder;
import app.reader.navigation.ReaderEvent;
import app.reader.navigation.ReaderMenu;
import app.reader.navigation.ReaderSidebarFactory;
import app.reader.pager.PagerFragment;
import app.account.purchase.ReaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.velteza.wps.R;

/**
 * The main activity for reading a publication.
 */

public class ReaderActivity
        extends PublicationActivity
  implements PagerFragment.PagerListener,
             PagemarkLoaders.PagemarkListener,
             ChapterListAdapter.ChapterListListener,
             ChapterContentsAdapter.ContentsItemListener,
             NoteListAdapter.NoteSelectListener,
             GlobalNoteListAdapter.Listener,
             PagemarkAdapter.Listener,
             ReaderMenu.ReaderMenuListener,
             NoteEditorView.NoteEditorListener
{
  /**
   * Set only by showPage and null until the first navigation in onCreate or
   * onRestoreInstanceState; onSaveInstanceState, addNote, addPagemark and showChapterMenu read it
   * unchecked, so a page must have been made current first.
   */
  public PublicationStructure.Page currentPage;
  public DrawerController drawerController;

  public ChapterContentsView chapterContentsView;
  public ChapterListView chapterList;
  public SidebarView sidebarView;
  public PagemarkAdapter pagemarksAdapter;
  public GlobalNoteListAdapter notesAdapter;
  public DrawableCache pagemarkIcons;
  public ReaderMenu menuController;


  /**
   * Started in onResume and its task callback removed in onPause, so polling runs only while the
   * activity is in the foreground.
   */
  public PollScheduler refreshTimer;
  /**
   * Its paused flag is set when a blob activity is launched from a link and cleared in
   * onActivityResult for request code 1, so link follows launch at most one blob activity at a
   * time.
   */
  public ReaderActivityHolder bearLinkController;
  /**
   * Stack of page IDs: showPage pushes the page being left, and onBackPressed pops the most recent
   * one.
   */
  public PageHistory pageHistory;

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Publication publication = getSettings();

    // The loaders report back to this activity through its listener methods.
    new PagemarkLoaders(this, publication, getSupportLoaderManager());

    refreshTimer = new PollScheduler(publication);
    bearLinkController = new ReaderActivityHolder(this);

    // The appbar toolbar is optional in the layout; without it no support action bar is set, and
    // the title handling below is skipped.
    setContentView(R.layout.reader_activity);
    final Toolbar mainToolbar = findViewById(R.id.reader_appbar);
    if (mainToolbar != null) {
      setSupportActionBar(mainToolbar);
      if (getResources().getBoolean(R.bool.reader_show_title_in_appbar)) {
        final CharSequence title;
        final ActionBar actionBar = getSupportActionBar();
        if (publication.subtitle == null) {
          title = publication.title;
        } else {
          // Title and subtitle are joined with one space, and the span starts just past that
          // space. For title "Atlas" (5 chars) and subtitle "Vol 2", the text "Atlas Vol 2" has
          // length 11, so chars 6 to 11 get the subtitle style.
          String plain = publication.title + " " + publication.subtitle;
          SpannableString styled = new SpannableString(plain);
          styled.setSpan(new TextAppearanceSpan(this, R.style.reader_appbar_pub_subtitle),
              publication.title.length() + 1, styled.length(), 0
          );
          title = styled;
        }
        actionBar.setTitle(title);
      } else {
        // Hide app title, it's shown in the sidebar anyway
        getSupportActionBar().setDisplayShowTitleEnabled(false);
      }
    }

    // drawerMissing on this controller is checked throughout before touching its toggle or drawer
    // layout.
    drawerController = new DrawerController(this,
        findViewById(R.id.reader_drawer_layout),
        mainToolbar
    );
    pagemarkIcons = new DrawableCache(this);

    Toolbar sidebarHeaderToolbar = findViewById(R.id.reader_sidebar_header_toolbar);

    TextView mainTitleText = findViewById(R.id.reader_sidebar_header_pub_main_title);
    TextView subtitleText = findViewById(R.id.reader_sidebar_header_pub_subtitle);

    mainTitleText.setText(publication.title);
    String subtitle = publication.subtitle;
    // With no subtitle the second header line is removed from layout instead of being left blank.
    if (subtitle != null) {
      subtitleText.setText(subtitle);
    } else {
      subtitleText.setVisibility(View.GONE);
    }

    sidebarView = findViewById(R.id.reader_sidebar_view);
    sidebarView.setNoteEditorViewFactory(new ReaderSidebarFactory(this));

    chapterList = findViewById(R.id.reader_chapter_list_view);
    ChapterListAdapter chapterListAdapter = new ChapterListAdapter(publication, this);
    chapterList.setAdapter(chapterListAdapter);

    chapterContentsView = findViewById(R.id.reader_chapter_contents_view);
    // The chapter contents view takes one adapter for the chunks of a chapter and one for the
    // notes on its pages.
    chapterContentsView.setAdapters(new ChapterContentsAdapter(this), new NoteListAdapter(this));

    notesAdapter = new GlobalNoteListAdapter(publication, this);
    GlobalNoteListView noteList = findViewById(R.id.reader_global_notes_view);
    noteList.setAdapter(notesAdapter);

    pagemarksAdapter = new PagemarkAdapter(publication, this);
    GlobalPagemarkListView pagemarkList =
        findViewById(R.id.reader_global_pagemarks_view);
    pagemarkList.setAdapter(pagemarksAdapter);


    // The sidebar is told when the drawer closes.
    drawerController.closeListener = sidebarView;

    DevelopmentMenu devMenu = new DevelopmentMenu(this, publication);
    menuController = new ReaderMenu(this,
        mainToolbar, sidebarHeaderToolbar, devMenu, this);

    // Created before any navigation, because showPage records the page being left into it.
    pageHistory = new PageHistory();


    // Create UI
    if (getPageFragment() == null) {
      // Added only when no fragment tagged "page" exists; after recreation the fragment manager
      // restores the old one, and adding another would leave two pagers.
      final PagerFragment page = new PagerFragment();
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(R.id.reader_pages_container, page, "page");
      ft.commit();
    }
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // Runs the commit now, so navigateToPage below and in onRestoreInstanceState finds the
    // fragment by its tag.
    fragmentManager.executePendingTransactions();

    // On recreation the page is chosen in onRestoreInstanceState from the saved "page_id", so the
    // intent is not read again.
    if (savedInstanceState != null) {
      // We've been resurrected, don't override any state
      return;
    }



    // Jump to a page if it was receiving via intent, else the first page in the publication.
    Intent intent = getIntent();
    PublicationStructure.Page page = null;
    // The intent must carry extras. The lookup order is "page_id", then the first page of the
    // first chunk of "chapter_id", then page 0; an unknown ID leaves page null and falls through
    // to the next choice.
    String pageId = intent.getExtras().getString("page_id");
    if (pageId != null) {
      // Navigate to a page if given a page ID.
      try {
        page = getSettings().getPageById(pageId);
      } catch (Publication.MissingItemException e) {
        String message = "Received intent for unknown page " + pageId + " in publication " +
            getSettings().publicationCode;
      }
    }
    if (page == null) {
      // Navigate to a chapter if given a chapter ID.
      String chapterId = intent.getExtras().getString("chapter_id");
      if (chapterId != null) {
        try {
          PublicationStructure chapter = getSettings().getChapterById(chapterId);
          // Throws if the chapter has no chunks or its first chunk has no pages.
          PublicationStructure.Chapter firstChunk = chapter.chapters.get(0);
          page = firstChunk.pages.get(0);
        } catch (Publication.MissingItemException ignore) {
          String message = "Received intent for unknown chapter " + chapterId + " in publication " +
              getSettings().publicationCode;
        }
      }
    }
    if (page == null) {
      try {
        page = getSettings().getPage(0);
      } catch (Publication.MissingItemException e) {
        // With no page 0 the publication has nothing to show, so the activity closes.
        finish();
        return;
      }
    }


    // CREATED_ACTIVITY is not RECREATED_ACTIVITY, so showPage also binds the chapter contents to
    // this page's publication.
    navigateToPage(page, ReaderEvent.CREATED_ACTIVITY);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    ReaderMenu menus = menuController;
    // Inflates through the menu controller's activity and drops the development item when the
    // controller has it hidden.
    menus.activity.getMenuInflater().inflate(R.menu.reader_menu, menu);
    if (menus.develHidden) {
      menu.removeItem(R.id.reader_menu_devel);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    DrawerController drawer = drawerController;
    // The drawer toggle gets the first chance at the item, such as the navigation icon, but only
    // when a drawer exists; otherwise the menu controller handles it and super still runs.
    if (!drawer.drawerMissing && drawer.toggle.onOptionsItemSelected(item)) {
      return true;
    }
    menuController.handleMenuItem(item);
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restore state of sub-parts of the UI.
    sidebarView.restoreState(savedInstanceState);
    chapterContentsView.restoreChapter(savedInstanceState);
    // Runs after the sidebar is restored, because the drawer's restored state depends on whether
    // the sidebar is showing a panel.
    drawerController.restoreDrawer(savedInstanceState, sidebarView.isShowingPanel());

    super.onRestoreInstanceState(savedInstanceState);

    // The history is restored before navigating, so the navigation below records into the restored
    // history.
    pageHistory.restoreHistory(savedInstanceState);

    PublicationStructure.Page page;
    try {
      // Falls back to page 0 if the saved ID is unknown, and closes the activity if there is no
      // page 0.
      page = getSettings().getPageById(savedInstanceState.getString("page_id"));
    } catch (Publication.MissingItemException e) {
      // Fall back to the first page if we couldn't find a stored page.
      try {
        page = getSettings().getPage(0);
      } catch (Publication.MissingItemException missing) {
        finish();
        // The menu state is restored on both exits, including the one that finishes.
        menuController.restoreState(savedInstanceState);
        return;
      }
    }
    navigateToPage(page, ReaderEvent.RECREATED_ACTIVITY);

    menuController.restoreState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back under the same key by onRestoreInstanceState.
    outState.putString("page_id", currentPage.pageId);

    ArrayList<String> history = pageHistory.pageIdHistory;
    outState.putStringArrayList("page_id_history", history);

    // Save state of sub-parts of the UI.
    sidebarView.saveState(outState);
    chapterContentsView.saveChapter(outState);
    // Stores whether the drawer is missing, under the key "drawer_was_pinned".
    outState.putBoolean("drawer_was_pinned", drawerController.drawerMissing);

    menuController.saveState(outState);
  }

  @Override
  public void onStop() {
    // Save the current page.
    if (currentPage != null) {
      // Keeps the page ID under "current_page" in the publication's preferences; apply() writes it
      // asynchronously.
      PublicationPrefs publicationPrefs = createPublicationPrefs();
      String pageId = currentPage.pageId;
      publicationPrefs.preferences.edit().putString("current_page", pageId).apply();
    }

    // Stores any note still open in the editor before the activity stops.
    sidebarView.saveNote();

    super.onStop();
  }

  @Override
  public void onResume()
  {
    // The sidebar's text watcher is attached only while resumed, and onPause detaches it again.
    sidebarView.attachTextWatcher();
    super.onResume();

    refreshTimer.start();
  }

  @Override
  public void onPause()
  {
    sidebarView.detachTextWatcher();
    super.onPause();
    PollScheduler timer = refreshTimer;
    // Removing the pending task stops the poller until start() runs in onResume.
    timer.handler.removeCallbacks(timer.task);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    DrawerController drawer = drawerController;
    if (!drawer.drawerMissing) {
      // Brings the toggle icon in line with the drawer's restored open or closed state; this is
      // skipped without a drawer.
      drawer.toggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    DrawerController drawer = drawerController;
    if (!drawer.drawerMissing) {
      ActionBarDrawerToggle toggle = drawer.toggle;
      toggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Opens the drawer, then shows the editor with the note's ID and text.
   */
  public final void openNote(PageNote note) {
    drawerController.openDrawer();
    sidebarView.showNoteEditor(new NoteEditorView.NoteData(note.id, note.note));
  }

  /**
   * Look up the icon for a pagemark type created for the given context's activity.
   */
  public static Drawable getPagemarkIcon(Context context, PageMarkType type, boolean enabled) {
    // Without a ReaderActivity a plain primary-colour drawable is returned in place of the icon.
    ReaderActivity activity = findActivity(context);
    if (activity == null) {
      String message = "getPagemarkIcon called without a ReaderActivity: " +
          "(context was " + context + " )";
      return new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
    }
    DrawableCache icons = activity.pagemarkIcons;
    // Enabled and disabled icons have separate caches keyed by type ordinal; the first request
    // builds the icon, and later ones return the same Drawable. Two requests for one type with
    // enabled true call createPagemarkIcon once.
    Map<Integer, Drawable> cache = icons.getCache(enabled);
    Integer key = type.ordinal();
    if (!cache.containsKey(key)) {
      cache.put(key, ReaderUtils.createPagemarkIcon(icons.context, type.getIconResId(), enabled));
    }
    return cache.get(key);
  }

  /** Adds a pagemark to the current page. */
  @Override
  public void addPagemark()
  {
    // The dialog receives only the current page's ID and looks up the rest itself.
    PublicationStructure.Page page = currentPage;

      PagemarkDialogFragment dialogFragment = new PagemarkDialogFragment();
      Bundle args = new Bundle();
      args.putString("page_id", page.pageId);
      dialogFragment.setArguments(args);
      dialogFragment.show(getSupportFragmentManager(), "pagemark");
  }

  public final void confirmRemovePagemark(PageMark remove) {
    // The mark is passed as primitives in the "extra" bundle, so the dialog can rebuild its icon
    // and delete the mark without a PageMark reference.
    Bundle data = new Bundle();
    data.putInt("mark-ordinal", remove.type.ordinal());
    data.putString("publication-code", getSettings().publicationCode);
    data.putString("page-id", remove.page.pageId);
    ConfirmDialogFragment.ConfirmDialogBuilder builder = ConfirmDialogFragment.builder(new RemovePagemarkDialog());
    builder.args.putInt("title", R.string.remove_pagemark_dialog_title);
    // The message format is filled with the label of the pagemark's type.
    String message = String.format(
        getString(R.string.remove_pagemark_dialog_message_fmt),
        getString(remove.type.labelResId));
    builder.args.putString("message-str", message);
    builder.args.putBundle("extra", data);
    builder.show(this);
  }

  /**
   * Static, so the framework can re-create the fragment; all its state comes from the extra bundle
   * built in confirmRemovePagemark.
   */
  public static class RemovePagemarkDialog extends ConfirmDialogFragment {
    @Override
    public Drawable getIconDrawable() {
      Bundle data = getExtraBundle();
      PageMarkType type = PageMarkType.fromOrdinal(data.getInt("mark-ordinal"));
      // Uses the disabled icon variant; getPagemarkIcon returns its plain-colour drawable if the
      // hosting activity is not a ReaderActivity.
      return getPagemarkIcon(getActivity(), type, false);
    }

    @Override
    public void onConfirm(Activity activity) {
      Bundle data = getExtraBundle();
      // The mark is identified by publication code, page ID and type ordinal.
      ReaderUtils.deletePagemark(data.getString("publication-code"),
          data.getString("page-id"), data.getInt("mark-ordinal"));
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 2201 is routed, to the storage permission handler; other codes do nothing
    // here.
    switch (requestCode) {
      case 2201:
        ReaderUtils.onStoragePermissionResult(this, grantResults);
        break;
    }
  }

  @Override
  public void onLinkFollowed(String id) {
    // The ID is tried as a page first; only if no page matches is it looked up as a blob.
    if (showPageById(id, ReaderEvent.BEAR_LINK_FOLLOWED)) {
      return;
    }
    PublicationStructure.Content content;
    try {
      ReaderActivityHolder bearController = bearLinkController;
      content = getSettings().getBlob(id);
      // While a blob activity is open, further links are dropped; unknown IDs are dropped too.
      if (bearController.paused) return;
      BlobBaseActivity.launch(bearController.activity, content);
      bearController.paused = true;
    } catch (Publication.MissingItemException missing) {
      String message = "request to show unknown bear id: " + id;
    }
  }

  /**
   * Find a ReaderActivity which is currently live by searching the graph of enclosing contexts.
   * @param context A context which is assumed to be contained within a ReaderActivity.
   * @return The first enclosing activity found, or null if none could be found.
   */
  public static ReaderActivity findActivity(Context context) {
    // Unwraps ContextWrapper layers, such as a theme wrapper around the activity, until a
    // ReaderActivity appears or the chain ends in a context that is not a wrapper.
    while (!(context instanceof ReaderActivity)) {
      if (context instanceof ContextWrapper) {
        context = ((ContextWrapper) context).getBaseContext();
      } else {
        // The context didn't lead to a ReaderActivity.
        return null;
      }
    }
    // The above loop made sure to only set the context to a ReaderActivity.
    return (ReaderActivity) context;
  }



  /**
   * Attempt to show a page from the current publication with the given ID.
   * If a page with this ID can't be found, do nothing and return false.
   */
  public final boolean showPageById(String pageId, ReaderEvent reason) {
    Publication publication = getSettings();
    PublicationStructure.Page page;
    try {
      page = publication.getPageById(pageId);
      // Navigation runs only after a successful lookup, so an unknown ID leaves the current page,
      // pager and history as they were.
      navigateToPage(page, reason);
    } catch (Publication.MissingItemException ignored) {
      return false;
    }
    return true;
  }

  public final void navigateToPage(PublicationStructure.Page page, ReaderEvent reason) {
    // State and sidebar are updated first, then the pager scrolls; this requires the "page"
    // fragment, added in onCreate, to exist.
    showPage(page, reason);
    PagerFragment pageFragment = (PagerFragment) getSupportFragmentManager().findFragmentByTag("page");
    pageFragment.showPage(page);
  }

  /**
   * Make the given page current and update the sidebar and chapter contents.
   */
  public final void showPage(PublicationStructure.Page page, ReaderEvent reason)
  {
    final PublicationStructure.Page oldPage = currentPage;
    // Identity check, so re-showing the same page records no duplicate history entry and does not
    // rebind the sidebar.
    if (page == oldPage) {
      return; // Already showing the given page.
    }

    // The page being left is recorded along with the reason for leaving it.
    pageHistory.recordPage(oldPage, reason);
    currentPage = page;

    sidebarView.onNoteEvent(currentPage, reason);

    //Lets not do this on rotation
    if (reason != ReaderEvent.RECREATED_ACTIVITY){
      // On recreation the chapter restored by restoreChapter is kept rather than rebound to the
      // page's publication.
      chapterContentsView.bindChapter(currentPage.publication);
    }

    // The current page's chunk is highlighted for every reason, including recreation.
    chapterContentsView.setHighlightedChunk(currentPage.chapter);
  }


  @Override
  public void onPageSelected(PublicationStructure.Page p)
  {
    // The pager is already showing this page, so only the activity state and sidebar are updated.
    showPage(p, ReaderEvent.SCROLLED_PAGER);
  }

  @Override
  public void onNoteClicked(PageNote note) {
    onNoteSelected(note);
  }

  @Override
  public void onNoteDeleted(long noteId) {
    ReaderUtils.deleteNote(getPublicationCode(), noteId);
    closeDrawer();
  }

  @Override
  public void onNoteSaved(final long noteId, final String text, final boolean wasChanged) {
    // An empty text is saved even when unchanged, and saveNote then deletes the note. An untouched
    // note created empty by addNote is therefore removed on save.
    if (wasChanged || text.isEmpty())
      saveNote(noteId, text);
    closeDrawer();
  }

  @Override
  public void onNoteCreated(final long noteId, final String text, final boolean wasChanged) {
    // Same rule as onNoteSaved, but the drawer stays open.
    if (wasChanged || text.isEmpty())
      saveNote(noteId, text);
  }

  @Override
  public void onNoteUpdated(final long noteId, final String text, final boolean wasChanged) {
    // Only changed, non-empty text is written; clearing a note is handled when it is saved.
    if (!wasChanged || text.isEmpty()) return;
    ReaderUtils.updateNote(getPublicationCode(), noteId, text);
  }

  public final void saveNote(long id, String text) {
    // Empty text deletes the note row instead of storing an empty note.
    if (text.isEmpty()) {
      ReaderUtils.deleteNote(getPublicationCode(), id);
    } else {
      ReaderUtils.updateNote(getPublicationCode(), id, text);
    }
  }

  @Override
  public void onNoteSelected(PageNote note) {
    // Scroll page to show the note being opened.
    navigateToPage(note.page, ReaderEvent.EDIT_NOTE_FROM_LIST);
    // The note is opened after navigating, so the page change is already done when the editor
    // appears.
    openNote(note);
  }

  @Override
  public void onPagemarkClicked(PageMark mark) {
    // Scroll to chosen page.
    navigateToPage(mark.page, ReaderEvent.PAGEMARK_SELECTED);
    // The drawer is closed so the chosen page is visible.
    drawerController.closeDrawer();
  }

  @Override
  public void onPagemarkDeleteClicked(PageMark pm) {
    // Deleting always goes through the confirmation dialog.
    confirmRemovePagemark(pm);
  }

  @Override
  public void onPagemarkSelected(PageMark pm) {
    // Selecting a pagemark also asks to remove it, the same as the delete button.
    confirmRemovePagemark(pm);
  }

  @Override
  public void showChapterMenu(PublicationStructure chapter)
  {
    // Binds the chosen chapter but highlights the current page's chunk, then switches the sidebar
    // to the chapter contents panel.
    chapterContentsView.bindChapter(chapter);
    chapterContentsView.setHighlightedChunk(currentPage.chapter);

    sidebarView.showChapterContents();
  }

  @Override
  public void onProgressLoaded(List<Integer> progress) {
    // The same progress list feeds both the chapter contents and the chapter list.
    chapterContentsView.setProgressData(progress);
    chapterList.setProgressData(progress);
  }

  @Override
  public void onPerformanceLoaded(List<PagemarkLoaders.ChapterProgress> progress) {
    chapterContentsView.setPerformanceData(progress);
  }

  @Override
  public void onMarksLoaded(PageMarkSet pagemarks) {
    // Each loaded set goes to both the chapter contents view and its global list adapter.
    chapterContentsView.setPagemarksData(pagemarks);
    pagemarksAdapter.setPagemarks(pagemarks);
  }

  @Override
  public void onNotesLoaded(NotesByPage notes) {
    chapterContentsView.setNotesData(notes);
    notesAdapter.setNotes(notes);
  }

  @Override
  public void openChapter(PublicationStructure chapter) {
    // Opens the first page of the first chunk; a chapter with no chunks or pages throws here.
    PublicationStructure.Chapter firstChunk = chapter.chapters.get(0);
    navigateToPage(firstChunk.pages.get(0), ReaderEvent.CHAPTER_SELECTED);
    drawerController.closeDrawer();
  }

  @Override
  public void onItemSelected(PublicationStructure.Chapter chapter) {
    navigateToPage(chapter.pages.get(0), ReaderEvent.CHUNK_SELECTED);
    drawerController.closeDrawer();
  }

  @Override
  public void onNoteIconClicked(PageNote note) {
    onNoteSelected(note);
  }

  public PagerFragment getPageFragment() {
    // Null until the fragment added in onCreate has been committed.
    return (PagerFragment) getSupportFragmentManager().findFragmentByTag("page");
  }

  public PublicationStructure.Page getCurrentPage() {
    return currentPage;
  }

  public ReaderMenu getMenuController() {
    return menuController;
  }

  @Override
  public void openLibrary() {
    // Just close the activity.
    finish();
  }

  @Override
  public void goBack() {
    finish();
  }

  @Override
  public void openHelp() {
    Intent intent = new Intent(this, HelpReaderActivity.class);
    // The extra tells the help activity to open its reader page.
    intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.READER);
    startActivity(intent);
  }

  @Override
  public void openSettings() {
    GradeSettingsDialogFragment settingsDlg = new GradeSettingsDialogFragment();
    settingsDlg.show(getSupportFragmentManager(), "settings");
  }

  @Override
  public void openNotes() {
    sidebarView.showGlobalNotes();
  }

  @Override
  public void openPagemarks() {
    sidebarView.showGlobalPagemarks();
  }

  @Override
  public void addNote() {
    drawerController.openDrawer();
    // Reads currentPage, so a page must already be current.
    final Publication publication = getSettings();
    final PublicationStructure.Page page = currentPage;

    // A new row holds empty text, no sync flag, and null server ID and update time; the editor
    // later reports the text through onNoteCreated or onNoteSaved, which delete it if still empty.
    ContentValues values = new ContentValues();
    values.put(NoteColumn.PUBLICATION_CODE.columnName, publication.publicationCode);
    values.put(NoteColumn.PAGE_ID.columnName, page.pageId);
    values.put(NoteColumn.NOTE.columnName, "");
    values.put(NoteColumn.NEEDS_SYNC.columnName, 0);
    values.putNull(NoteColumn.SERVER_ID.columnName);
    values.putNull(NoteColumn.UPDATED.columnName);

    // Insert the empty note and open it in the editor.
    long id = ReaderUtils.insertNote(values);
    // The returned row ID ties the editor to the inserted note.
    sidebarView.showNoteEditor(new NoteEditorView.NoteData(id, ""));
  }

  @Override
  public void onActivityResult(int reqCode, int resCode, Intent intent) {
    // Request code 1 is the return from a blob activity: link launches are allowed again, and the
    // web view on the pager's current page gets a "closed-blob" event.
    if (reqCode == 1) {
      ReaderActivityHolder bearController = bearLinkController;
      bearController.paused = false;

      PagerFragment pagerFrag = bearController.activity.getPageFragment();
      if (pagerFrag != null) {
        BearWebView webView = pagerFrag.adapter.webViewAt(pagerFrag.pager.getCurrentItem());
        if (webView != null) {
          webView.dispatchEvent("closed-blob");
        }
      }
    }
    // Result code 5 carries the page link ID to show. It is checked apart from the request code,
    // and expects a non-null intent.
    if (resCode == 5) {
      String id = intent.getStringExtra("blob_page_link_id");
      showPageById(id, ReaderEvent.BEAR_LINK_FOLLOWED);
    }
  }

  /** Closes the note editor, then the drawer unless it is pinned or still showing a panel. */
  public final void closeDrawer() {
    // The editor is closed first, so isShowingPanel reflects the sidebar as it is after closing.
    sidebarView.closeNoteEditor();
    DrawerController drawer = drawerController;
    boolean showingPanel = sidebarView.isShowingPanel();
    if (!drawer.drawerMissing && !showingPanel) {
      drawer.drawer.closeDrawers();
    }
  }

  @Override
  public void onBackPressed(){
    DrawerController drawer = drawerController;

    // When the drawer is missing, the sidebar is always on screen, so it counts as shown.
    final boolean drawerShown = drawer.drawerMissing || drawer.drawer.isDrawerOpen(Gravity.START);
    // The steps run in order: the sidebar handles the press, then an open drawer is closed, then
    // the history is popped, and only when the history is empty does the activity finish.
    final boolean consumed = drawerShown && sidebarView.handleBackPress();

    if (consumed){
      return;
    }

    if (!drawer.drawerMissing && drawer.drawer.isDrawerOpen(Gravity.START)) {
      drawer.drawer.closeDrawers();
      return;
    }

    ArrayList<String> history = pageHistory.pageIdHistory;
    String pageId = null;
    if (!history.isEmpty()) {
      // Pops the most recent entry: history [p1, p3] shows p3 and leaves [p1]. An ID that no
      // longer matches a page shows nothing, and the next press pops the next entry.
      pageId = history.get(history.size() - 1);
      history.remove(history.size() - 1);
    }
    if (pageId != null) {
      showPageById(pageId, ReaderEvent.BACK_BUTTON_PRESSED);
    } else {
      finish();
    }
  }



}
