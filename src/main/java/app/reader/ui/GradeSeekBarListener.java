package app.reader.ui;

import android.widget.SeekBar;

/**
 * Progress listener that sets the grade offset in the supplied Dialog from the changed progress.
 */
public class GradeSeekBarListener
        implements SeekBar.OnSeekBarChangeListener
{
    //Reference to the parent dialog.
    public final GradeSettingsDialogFragment owner;
    public final int offset;

    public GradeSeekBarListener(GradeSettingsDialogFragment owner, int offset)
    {
        this.owner = owner;
        this.offset = offset;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser) {
            // The seek bar runs from 0 to twice the semi range, so subtracting offset centres it:
            // with offset 3, progress 0 to 6 maps to -3 to 3.
            owner.gradeOffset = progress - this.offset;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {}
}
