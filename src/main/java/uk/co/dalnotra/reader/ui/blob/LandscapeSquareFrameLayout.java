/*
 * Measures a FrameLayout to exact sizes and caps its width at the larger of its own height and the
 * visible window height, which keeps a landscape area from growing much wider than it is tall.
 * When either dimension is unspecified, the widest and tallest visible children, margins included,
 * supply the missing size.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LandscapeSquareFrameLayout extends FrameLayout {

    public LandscapeSquareFrameLayout(Context context) {
        super(context);
    }

    public LandscapeSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LandscapeSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Root view height minus the top of the visible display frame, so the space above the visible
     * frame is excluded.
     */
    private int getActivityHeight() {
        View rootView = getRootView();
        Rect displayFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(displayFrame);
        return rootView.getHeight() - displayFrame.top;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSize = 0;
        int heightSize = 0;
        // Children are measured only when a dimension is unspecified; a given dimension then
        // replaces the child-based value.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED) {
            final int count = getChildCount();
            int maxHeightSize = 0;
            int maxWidthSize = 0;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, widthSize, heightMeasureSpec, heightSize);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    maxWidthSize = Math.max(maxWidthSize, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeightSize = Math.max(maxHeightSize, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
            }
            widthSize = maxWidthSize;
            heightSize = maxHeightSize;
        }
        if (widthMode != MeasureSpec.UNSPECIFIED) widthSize = wSize;
        if (heightMode != MeasureSpec.UNSPECIFIED) heightSize = hSize;

        heightSize = Math.max(heightSize, 0);
        int realHeight = getActivityHeight();
        // With a width of 1920, a height of 1000 and a window height of 1040, the width becomes
        // min(1920, max(1000, 1040)) = 1040.
        widthSize = Math.min(widthSize, Math.max(heightSize, realHeight));

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

}
