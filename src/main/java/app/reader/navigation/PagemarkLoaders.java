/*
 * Starts four loaders on one LoaderManager for a publication and hands each result to a single
 * PagemarkListener: notes grouped by page, the pagemark set, per-chapter progress counts and
 * per-chapter latest assessment scores. Ids 0 to 3 are fixed in the constructor, so other users of
 * the same LoaderManager must avoid them. The progress and performance callbacks turn cursors into
 * lists indexed by chapter order, which requires every chapter's order to be an index from 0 to
 * the chapter count minus one.
 */
package app.reader.navigation;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.sync.NotesByPage;
import app.data.sync.PageMarkSet;
import app.data.sync.PageMarkSetLoader;
import app.data.sync.PageNoteLoader;
import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.manifest.Publication;
import app.manifest.PublicationStructure;

/**
 * Manager class for any loaders required when processing page updates.
 */
public class PagemarkLoaders {

  /** Listener to use when loading is finished */
  public interface PagemarkListener {
    void onNotesLoaded(NotesByPage notesByPage);
    void onMarksLoaded(PageMarkSet pageMarkSet);
    void onProgressLoaded(List<Integer> chapterProgressCounts);
    void onPerformanceLoaded(List<ChapterProgress> chapterProgressCounts);
  }

  /**
   * Loads notes through PageNoteLoader and passes the result on unchanged.
   */
  private class MarkListCallbacks implements LoaderManager.LoaderCallbacks<NotesByPage> {
    @Override public Loader<NotesByPage> onCreateLoader(int id, Bundle args) {
      return new PageNoteLoader(publication);
    }

    @Override
    public void onLoadFinished(Loader<NotesByPage> loader, NotesByPage data) {
      listener.onNotesLoaded(data);
    }

    @Override public void onLoaderReset(Loader<NotesByPage> loader) {
    }
  }

  /**
   * Loads the publication's pagemark set and passes it on unchanged.
   */
  private class PageStatsCallbacks implements LoaderManager.LoaderCallbacks<PageMarkSet> {

    @Override public Loader<PageMarkSet> onCreateLoader(int id, Bundle args) {
      return new PageMarkSetLoader(publication);
    }

    @Override
    public void onLoadFinished(final Loader<PageMarkSet> loader, PageMarkSet data) {
      listener.onMarksLoaded(data);
    }

    @Override public void onLoaderReset(Loader<PageMarkSet> loader) {
    }
  }

  /**
   * Queries the progress table and reduces the cursor to per-chapter counts with countProgress.
   */
  private class MarkCountCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      return ProgressTable.queryProgress(publication);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
      listener.onProgressLoaded(countProgress(data));
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
    }
  }

  /**
   * Score pair for one chapter from its latest assessment record: completed holds the score and
   * total the maximum score.
   */
  public class ChapterProgress {
    public int completed = 0;
    public int total = 0;
  }

  /**
   * Reads the performance table and keeps, for each chapter, the assessment record with the
   * highest id.
   */
  private class ProgressCallbacks implements LoaderManager.LoaderCallbacks {
    @Override public Loader onCreateLoader(int id, Bundle args) {
      return PerformanceTable.createQuery(publication);
    }

    @Override public void onLoadFinished(final Loader loader, Object data) {
      // Keep the newest quiz record per chapter
      final Cursor cursor = (Cursor) data;
      // Slots start as null, so a chapter with no matching assessment record reaches the listener
      // as null rather than as a zero score.
      final List<ChapterProgress> chapterProgressCounts =
        new ArrayList<>(
          Collections.<ChapterProgress>nCopies(
            publication.getChapters().size(), null));
      // Starting at -1 lets any non-negative id win; records with ids 5 then 9 for chapter 2 leave
      // the score of id 9, and so does the reverse order, since 5 is then not greater.
      final List<Long> latestRecordIds =
        new ArrayList<>(
          Collections.nCopies(
            publication.getChapters().size(), -1L));
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        PerformanceTable.Record record = PerformanceTable.readRecord(publication, cursor);
        // Null records and non-assessment quizzes are skipped.
        if (record != null && record.quizInfo.isAssessment) {
          int chapterIndex = -1;
          for (PublicationStructure chapter : publication.getChapters()) {
            // A record belongs to the chapter whose assessmentQuizId equals its quizId; records matching no
            // chapter are dropped.
            if (record.quizId.equals(chapter.assessmentQuizId)) {
              chapterIndex = chapter.order;
              break;
            }
          }
          if (chapterIndex != -1 && record.id > latestRecordIds.get(chapterIndex)) {
            latestRecordIds.set(chapterIndex, record.id);
            ChapterProgress chapterProgress = new ChapterProgress();
            chapterProgress.completed = record.score;
            chapterProgress.total = record.maxScore;
            chapterProgressCounts.set(chapterIndex, chapterProgress);
          }
        }
      }
      listener.onPerformanceLoaded(chapterProgressCounts);
    }

    @Override public void onLoaderReset(Loader loader) {
      // no-op
    }
  }

  public PagemarkListener listener;
  public Publication publication;

  public PagemarkLoaders(PagemarkListener listener, Publication publication,
    LoaderManager loaderManager) {
    this.listener = listener;
    this.publication = publication;
    // Each loader id gets its own callbacks; initLoader reuses an existing loader with the same
    // id, such as after a configuration change, instead of creating a new one.
    loaderManager.initLoader(0, null, new MarkListCallbacks());
    loaderManager.initLoader(1, null, new PageStatsCallbacks());
    loaderManager.initLoader(2, null, new MarkCountCallbacks());
    loaderManager.initLoader(3, null, new ProgressCallbacks());
  }

  /**
   * Counts progress records per chapter by the chapter order of each record's task, skipping
   * records that read as null; with four chapters, three records in chapter 0 and one in chapter 2
   * give [3, 0, 1, 0].
   */
  public final List<Integer> countProgress(final Cursor cursor) {
    List<Integer> result = new ArrayList<>(
      Collections.nCopies(publication.getChapters().size(), 0));

    cursor.moveToPosition(-1);
    while (cursor.moveToNext()) {
      ProgressTable.ProgressRecord pr = ProgressTable.readProgress(publication, cursor);
      if (pr != null) {
        int chapterIndex = pr.task.chapter.order;
        result.set(chapterIndex, result.get(chapterIndex) + 1);
      }
    }
    return result;
  }
}
