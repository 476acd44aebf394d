/*
 * Shows a settings dialog with a slider for the grade offset, keeping the chosen value in the
 * public gradeOffset field, which GradeSeekBarListener updates as the user drags and
 * GradeSaveListener reads when OK is pressed.
 */
package app.reader.ui;

import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import app.account.purchase.ReaderUtils;
import uk.velteza.wps.R;

public class GradeSettingsDialogFragment extends DialogFragment
{
    public int gradeOffset;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int semiRange =
                getResources().getInteger(R.integer.pager_grade_semi_range);

        View view =
                getActivity().getLayoutInflater().inflate(R.layout.app_settings_dialog,
                                 null);

        SeekBar bar =
                view.findViewById(R.id.grade_chooser_bar);

        bar.setMax(semiRange * 2);
        // The progress set below is not from the user, so this listener leaves gradeOffset as read
        // from ReaderUtils.
        bar.setOnSeekBarChangeListener(new GradeSeekBarListener(this, semiRange));
        gradeOffset = ReaderUtils.getGradeOffset(getActivity());
        // The slider runs from 0 to twice semiRange, so progress is offset plus semiRange; with a
        // semiRange of 3, an offset of -1 becomes progress 2, and the listener maps it back by
        // subtracting 3.
        bar.setProgress(gradeOffset + semiRange);

        AlertDialog.Builder builder
                = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings);

        // Use the slider layout as the custom view of the dialog.
        builder.setView(view);

        builder.setPositiveButton(R.string.dialog_ok, new GradeSaveListener(this));

        return builder.create();
    }
}
