/*
 * Provides a TextView that answers every style request with an Open Sans font loaded from assets
 * through TypefaceCache. Each style maps to a face one step lighter: bold to Regular, bold italic
 * to Italic, italic to Light Italic, and every other style to Light.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.reader.ui.TypefaceCache;

public class OpenSansTextView extends AppCompatTextView {
  public OpenSansTextView(Context context) {
    super(context, null, android.R.attr.textViewStyle);
  }

  public OpenSansTextView(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.textViewStyle);
  }

  public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * The passed typeface is ignored and only style picks the file. Styles are matched by equality,
   * so any value outside the three checked ones falls to Light. In the layout editor no typeface
   * is set at all.
   */
  @Override
  public void setTypeface(Typeface typeface, int style) {
    if (isInEditMode()) { return; }

    AssetManager assets;
    String location;

    if (style == Typeface.BOLD) {
      assets = getContext().getAssets();
      location = "fonts/OpenSans-Regular.ttf";
    } else if (style == Typeface.BOLD_ITALIC) {
      assets = getContext().getAssets();
      location = "fonts/OpenSans-Italic.ttf";
    } else if (style == Typeface.ITALIC) {
      assets = getContext().getAssets();
      location = "fonts/OpenSans-LightItalic.ttf";
    } else {
      assets = getContext().getAssets();
      location = "fonts/OpenSans-Light.ttf";
    }

    // The one-argument setTypeface is used, so this override is not entered again.
    super.setTypeface(TypefaceCache.loadTypeface(assets, location));
  }
}
