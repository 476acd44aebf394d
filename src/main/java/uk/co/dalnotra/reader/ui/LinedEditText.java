/*
 * Provides an EditText that draws a horizontal rule under every text line and fills the whole view
 * height with rules even when there is little text.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import uk.velteza.wps.R;

public class LinedEditText extends AppCompatEditText {
  public Rect bounds;
  public Paint linePaint;

  public LinedEditText(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.editTextStyle);

    bounds = new Rect();
    linePaint = new Paint();

    linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    linePaint.setColor(ContextCompat.getColor(context, R.color.note_lines));
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Draws the larger of the number of lines that fit the height and the actual line count. A
    // 500px view with 40px lines gives 12 rules, or 15 if the text has 15 lines.
    int linesMissing = getHeight() / getLineHeight();
    if (getLineCount() > linesMissing)
      linesMissing = getLineCount();

    // getLineBounds returns the first line's baseline and fills bounds with its left and right
    // edges. Each rule sits 1px below a baseline, then the next baseline is one line height lower.
    int baseline = getLineBounds(0, bounds);

    int i = 0;
    while (i < linesMissing) {
      canvas.drawLine(bounds.left, baseline + 1, bounds.right, baseline + 1, linePaint);
      baseline += this.getLineHeight();

      ++i;
    }

    // Called last so the text paints over the rules.
    super.onDraw(canvas);
  }
}
