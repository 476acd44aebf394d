package app.reader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.account.purchase.ReaderUtils;
import app.manifest.ReaderFlags;
import uk.velteza.wps.R;

/**
 * Listener that saves the changed grade when the OK button of the dialog is pressed.
 */
public class GradeSaveListener implements DialogInterface.OnClickListener
{
    // Reference to the parent dialog
    public final GradeSettingsDialogFragment owner;

    public GradeSaveListener(GradeSettingsDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Context context = owner.getActivity();
        int gradeOffset = owner.gradeOffset;
        String message = "offset: " + gradeOffset;

        int semiRange = context.getResources().getInteger(R.integer.pager_grade_semi_range);

        // The offset must lie within -semiRange to semiRange inclusive; anything outside that is
        // replaced by the font-scale grade.
        if (gradeOffset < -1 * semiRange || gradeOffset > semiRange) {
            // Fall back to the default if the offset is out of range.
            gradeOffset = ReaderUtils.getFontScaleGrade(context);
        }

        int changed = 0;

        SharedPreferences p = context.getSharedPreferences("reader", 0);

        // The preference is written, and the book invalidated, only when the new offset differs
        // from the stored value.
        if (ReaderUtils.clampGradeOffset(p, context) != gradeOffset) {
            // if grade has stayed the same we don't need to clear the books
            // from memory.
            p.edit().putInt("grade-offset", gradeOffset).apply();

            changed = 1;
        }

        if (changed != 0) {
            ReaderFlags.clearWebViewCache = true;
        }
    }
}
