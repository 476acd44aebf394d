/*
 * Base screen for a single content blob: onCreate loads the blob named by the "blob_id" extra,
 * pins the orientation the screen opened in and sets the blob's layout, while launch picks the
 * concrete subclass from which blob field is set. Child blobs open with request code 1, and
 * onActivityResult relays their result codes so a close or finish in a child also finishes this
 * screen, and page links travel back to the caller. linkOpened stops several children opening at
 * once, and taskDone, saved across recreation, makes finishTask record progress at most once.
 * setPositionCount builds a row of position markers that selectPosition highlights.
 */
package app.blob.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;

import java.util.ArrayList;
import java.util.List;

import app.data.sync.PerformanceTable;
import app.data.sync.ProgressTable;
import app.data.sync.PublicationTable;
import app.data.sync.SelfEvaluationTable;
import app.manifest.Publication;
import app.manifest.Publication.MissingItemException;
import app.manifest.PublicationActivity;
import app.manifest.PublicationStructure;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.velteza.wps.R;

/**
 * Serves as the close-button click listener and as the link listener for links followed inside a
 * web view.
 */
public abstract class BlobBaseActivity extends PublicationActivity implements View.OnClickListener, BearWebView.LinkListener {
    /**
     * Marker views currently in the position row, in order; stays null until setPositionCount
     * first finds the row.
     */
    public List<View> positionViews;
    public PublicationStructure.Content blob;
    /**
     * Set when a link launches a child blob and cleared when that child returns, so repeated link
     * taps open only one child.
     */
    public boolean linkOpened = false;
    public boolean taskDone = false;
    /**
     * Index of the highlighted marker, or -1 before any selection; it can exceed the current
     * marker count.
     */
    public int currentPosition = -1;
    /**
     * Created lazily by setPositionCount from getHighlightColor and getDefaultColor, then reused
     * for every later selection.
     */
    public ColorDrawable highlightDrawable = null, defaultDrawable = null;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle extras = getIntent().getExtras();
        String blobId = extras.getString("blob_id");
        // A missing id and an id the publication doesn't know both fail fast with
        // IllegalStateException.
        if (blobId == null) {
            throw new IllegalStateException("BlobActivity created with no blob id");
        }
        try {
            blob = getSettings().getBlob(blobId);
        } catch (MissingItemException e) {
            throw new IllegalStateException("BlobActivity created with unknown blob id "+blobId, e);
        }

        // Pins the activity to the orientation it opened in so a later device rotation doesn't
        // turn it; the rotation pairs choose normal or reverse, e.g. a landscape configuration at
        // ROTATION_270 requests reverse landscape.
        if (!isOrientationLocked()) {

            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    Display display = getWindowManager().getDefaultDisplay();
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;

                        case Surface.ROTATION_90:
                        case Surface.ROTATION_180:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                    }
                }
                break;

                case Configuration.ORIENTATION_LANDSCAPE: {
                    Display display = getWindowManager().getDefaultDisplay();
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;

                        case Surface.ROTATION_180:
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                }
                break;
            }
        }
        // Restoring taskDone after recreation keeps finishTask from saving progress a second time.
        if (state != null) {
            taskDone = state.getBoolean("task_marked_as_done");
        }
        // Set only after the blob is loaded, because the layout resource id comes from the blob.
        setContentView(blob.layoutId);
    }

    /**
     * Chooses the screen by the first non-null field in a fixed order, so a blob with both video
     * and image opens the video screen and one with none of the checked fields opens the HTML
     * screen. Request code 1 is the one onActivityResult handles.
     */
    public static void launch(Activity context, PublicationStructure.Content blob) {
        Bundle extras = new Bundle();
        extras.putString("blob_id", blob.id);
        Class cls;
        if (blob.blobConfig != null) {
            cls = BlobKaraokeActivity.class;
        } else if (blob.video != null) {
            cls = BlobVideoActivity.class;
        } else if (blob.image != null) {
            cls = BlobImageActivity.class;
        } else if (blob.answerImage != null) {
            cls = BlobAnswerImageActivity.class;
        } else if (blob.animation != null) {
            cls = BlobAnimationActivity.class;
        } else {
            cls = BlobHtmlActivity.class;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtras(extras);
        context.startActivityForResult(intent, 1);
    }

    /**
     * Subclasses can override this to stop onCreate changing the requested orientation of the activity.
     * @return false
     */
    public boolean isOrientationLocked() {
        return false;
    }

    @ColorRes
    public int getHighlightColor() {
        return R.color.blob_position_current;
    }

    @ColorRes
    public int getDefaultColor() {
        return R.color.blob_position;
    }

    /**
     * The flag is set before saving, so the body runs at most once. Progress is written only when
     * the publication tracks progress per task and this blob belongs to a task; sync starts
     * whether or not saveProgress reported a change, while the favourite sync mark needs a change.
     */
    public void finishTask() {
        if (taskDone) {
            return;
        }

        taskDone = true;

        if (getSettings().progressGranularity == Publication.PROGRESS_TASK_LEVEL && blob.task != null) {
            boolean updated = ProgressTable.saveProgress(this, blob.structure, blob.task, true, false);
            if (updated) {
                PublicationTable.markFavouriteSyncNeeded(getPublicationCode());
            }
            ProgressTable.startSync(getSettings());
        }
    }

    public void resetLinkGuard() {
        linkOpened = false;
    }

    /**
     * Reads the row's tag as a layout resource name; a null or non-String tag, or a name with no
     * matching layout (getIdentifier returns 0), falls back to the horizontal marker layout.
     */
    public int getPositionLayout(ViewGroup positionRow) {
        Object tag = positionRow.getTag();
        if (tag == null) {
            return R.layout.blob_chrome_position_marker_view_horizontal;
        }

        if (!(tag instanceof String)) {
            return R.layout.blob_chrome_position_marker_view_horizontal;
        }
        String idName = (String) tag;

        int id = getResources().getIdentifier(idName, "layout", getPackageName());
        if (id == 0) {
            return R.layout.blob_chrome_position_marker_view_horizontal;
        }

        return id;
    }

    /**
     * Scores are stored only for a tracked or assessment quiz; otherwise the request is dropped.
     */
    public void recordScore(int score, int max) {
        PublicationStructure.Options options = blob.quiz;
        if (options==null || !(options.isAssessment || options.isTracked)) {
            String message = getLocalClassName() + ": record assessment request from non-tracked-quiz blob " + blob.id + ": " + score + " // " + max;
        } else {
            // Saves under the quiz options id, then flags the publication for favourite sync and
            // starts a performance sync.
            PerformanceTable.saveScore(this, options.id, score, max);
            PublicationTable.markFavouriteSyncNeeded(getPublicationCode());
            PerformanceTable.startSync(getSettings());
            String message = getLocalClassName() + ": Record " + (options.isAssessment ? "assessment" : "test") + " score: " + score + " // " + max;
        }
    }

    @Override
    public void onLinkFollowed(String id) {
        Publication localSettings = getSettings();

        // Checked before any lookup: while a child opened from a link is still showing, further
        // links are ignored.
        if (linkOpened) {
            return;
        }

        // try a blob first, then fall back to a page
        try {
            PublicationStructure.Content content = localSettings.getBlob(id);
            BlobBaseActivity.launch(this, content);
            linkOpened = true;
        } catch (MissingItemException e1) {
            // Not a blob: if the id names a page, result 5 carries it to the caller under
            // "blob_page_link_id" and this screen finishes; an id that is neither is ignored and
            // leaves the guard unset.
            try {
                localSettings.getPageById(id);
                Intent result = new Intent().putExtra("blob_page_link_id", id);
                setResult(5, result);
                finish();
            } catch (MissingItemException e2) {
            }
        }
    }

    /**
     * Saves a self-evaluation for the blob's structure without checking quiz options, unlike
     * recordScore, then starts its sync.
     */
    public void submitScore(int score, int max) {
        SelfEvaluationTable.saveEvaluation(this, blob.structure, score, max, false);
        PublicationTable.markFavouriteSyncNeeded(getPublicationCode());
        SelfEvaluationTable.startSync(getSettings());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 2 (close button), 3 and 4 from a child make this screen report 4 and finish, so
        // closing a nested blob also closes blob screens beneath it; 5 passes the page link data
        // up unchanged. RESULT_OK and the back-press code 1 match no action and leave this screen
        // open.
        if (requestCode == 1) {
            // reset guard before resuming
            resetLinkGuard();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    break;
                case 2:
                case 3:
                case 4:
                    setResult(4);
                    finish();
                    break;
                case 5:
                    setResult(5, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Code 1 matches no case in a blob parent's onActivityResult, so backing out returns to
        // the previous blob without closing it.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Close reports 2, which a blob parent turns into 4 to close the rest of the chain.
        switch (v.getId()) {
            case R.id.blob_btn_close:
                this.setResult(2);
                this.finish();
                break;
        }
    }

    /**
     * Rebuilds the marker row only when the count changes: old markers are removed from the row,
     * count new ones are inflated from getPositionLayout, and the previous selection is reapplied.
     * Example: with 5 markers and currentPosition 3, a call with 2 builds two markers and
     * selectPosition(3) finds no marker, so none is highlighted.
     */
    public void setPositionCount(int count) {
        if (highlightDrawable == null) {
            highlightDrawable = new ColorDrawable(getResources().getColor(getHighlightColor()));
        }
        if (defaultDrawable == null) {
            defaultDrawable = new ColorDrawable(getResources().getColor(getDefaultColor()));
        }

        // don't recreate if we already have the right number
        if (positionViews != null && count == positionViews.size()) {
            return;
        }
        // Layouts without a position row skip marker creation, leaving positionViews as it was.
        ViewGroup positionRow = findViewById(R.id.blob_position_row);
        if (positionRow == null) {
            return;
        }
        int layout = getPositionLayout(positionRow);

        if (positionViews != null) {
            for (View view : positionViews) {
                positionRow.removeView(view);
            }
            positionViews.clear();
        } else {
            positionViews = new ArrayList<>();
        }
        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < count; ++i) {
            View item = inflater.inflate(layout, positionRow, false);
            positionRow.addView(item);
            positionViews.add(item);
        }

        // reselect the previously selected position on the new markers
        if (currentPosition != -1) {
            selectPosition(currentPosition);
        }
    }

    /**
     * Resets the old marker to the default drawable and highlights the new one; an index outside
     * the list is swallowed by each catch, and with no markers yet only currentPosition is
     * recorded.
     */
    public void selectPosition(int position) {
        if (positionViews != null && currentPosition!=-1) {
            try {
                View previousView = positionViews.get(currentPosition);
                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    previousView.setBackground(defaultDrawable);
                } else {
                    previousView.setBackgroundDrawable(defaultDrawable);
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
        }
        currentPosition = position;

        if (positionViews != null) {
            try {
                View currentPositionView = positionViews.get(currentPosition);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentPositionView.setBackground(highlightDrawable);
                } else {
                    currentPositionView.setBackgroundDrawable(highlightDrawable);
                }
            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key onCreate reads back.
        outState.putBoolean("task_marked_as_done", taskDone);
    }
}
