/*
 * Measures a FrameLayout to exact sizes and keeps its height no larger than its width whenever the
 * width is given, so a portrait area becomes at most square. For example, a width of 1080 with a
 * height of 1920 yields 1080 by 1080. When a dimension is unspecified, the largest visible child,
 * margins included, supplies it.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PortraitSquareFrameLayout extends FrameLayout {

    public PortraitSquareFrameLayout(Context context) {
        super(context);
    }

    public PortraitSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PortraitSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w = 0;
        int h = 0;
        // Child sizes are needed only when at least one dimension has no limit.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            final int count = getChildCount();
            int maxHeight = 0;
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, w, heightMeasureSpec, h);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
            }
            h = maxHeight;
            w = maxWidth;
        }

        // With both dimensions unspecified, the width is max(child height, child width), so it is
        // never narrower than tall. With only the height unspecified, the child height is capped
        // at the width. With only the width unspecified, the width grows to at least the height.
        // With both given, the height is capped at the width.
        if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            widthSize = Math.max(h, w);
            heightSize = h;
        } else if (heightMode == MeasureSpec.UNSPECIFIED)
            heightSize = Math.min(h, widthSize);
        else if (widthMode == MeasureSpec.UNSPECIFIED)
            widthSize = Math.max(w, heightSize);
        else
            heightSize = Math.min(widthSize, heightSize);

        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(widthSize, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(heightSize, 0), MeasureSpec.EXACTLY));
    }

}
