package app.reader.ui;

import a.k.a.d;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertController;

import app.account.purchase.ReaderUtils;
import uk.velteza.wps.R;

public class GradeSettingsDialogFragment extends d
{
    public int gradeOffset;

    @Override
    public Dialog g(Bundle savedInstanceState)
    {
        int semiRange =
                o().getInteger(R.integer.pager_grade_semi_range);

        View view =
                e().getLayoutInflater().inflate(R.layout.app_settings_dialog,
                                 null);

        SeekBar bar =
                (SeekBar) view.findViewById(R.id.grade_chooser_bar);

        // The bar spans 2 × semiRange steps, with the middle step meaning offset 0.
        bar.setMax(semiRange * 2);
        bar.setOnSeekBarChangeListener(new GradeSeekBarListener(this, semiRange));
        gradeOffset = ReaderUtils.getGradeOffset(e());
        // The stored offset is shifted into bar units, e.g. -1 with a semi range of 3 gives
        // progress 2. Because fromUser is false here, gradeOffset is not changed.
        bar.setProgress(gradeOffset + semiRange);

        a.a.a.m.a_2 builder
                = new a.a.a.m.a_2(e());
        builder.a(R.string.settings);

        // Use the slider layout as the custom view of the dialog.
        AlertController.a_2 params = builder.a_5;
        params.z = view;
        params.y = 0;
        params.E = false;

        builder.b(R.string.dialog_ok, new GradeSaveListener(this));

        return builder.a();
    }
}
