/*
 * Holds two maps from integer keys to drawables for the given context, one for normal and one for
 * selected state; getCache returns the map matching the selected flag.
 */
package app.reader.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class DrawableCache {

  public Context context;
  public Map<Integer, Drawable> drawables;
  public Map<Integer, Drawable> selectedDrawables;

  public DrawableCache(Context context) {
    this.context = context;
    this.drawables = new HashMap<>();
    this.selectedDrawables = new HashMap<>();
  }

  public final Map<Integer, Drawable> getCache(boolean selected) {
    return selected ? selectedDrawables : drawables;
  }
}
