/*
 * Provides a SurfaceView that takes the largest box with the video's aspect ratio that fits the
 * space its parent offers. setVideoSize stores the dimensions and requests layout, and onMeasure
 * reads them.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
  public int videoHeight;
  public int videoWidth;

  public AspectRatioSurfaceView(Context context) {
    super(context);
  }

  public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AspectRatioSurfaceView(Context context, AttributeSet attrs,
                                int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Takes height before width.
   */
  public void setVideoSize(int videoHeight, int videoWidth) {
    String message =
        "video size resetting height=" + videoHeight + " width=" + videoWidth;
    this.videoHeight = videoHeight;
    this.videoWidth = videoWidth;
    requestLayout();
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Before a size is set, both video dimensions are 0. getDefaultSize then yields the spec size
    // under EXACTLY or AT_MOST and 0 under UNSPECIFIED, and no ratio correction applies.
    int width = getDefaultSize(videoWidth, widthMeasureSpec);
    int height = getDefaultSize(videoHeight, heightMeasureSpec);

    if (videoWidth > 0 && videoHeight > 0) {

      int widthSpecSize = width;
      int heightSpecSize = height;

      // Compares the ratios by cross-multiplying instead of dividing. For a 1920x1080 video in a
      // 1000x1000 space, 1920000 > 1080000, so height becomes 1000*1080/1920 = 562 (truncated) and
      // width stays 1000.
      if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {
        height = widthSpecSize * videoHeight / videoWidth;
      } else if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {
        width = heightSpecSize * videoWidth / videoHeight;
      } else {

        String message = "aspect ratio is correct: " + width + "/" + height
            + "=" + videoWidth + "/" + videoHeight;
      }
    }
    String message = "setting size: " + width + "x" + height;
    setMeasuredDimension(width, height);
  }
}
