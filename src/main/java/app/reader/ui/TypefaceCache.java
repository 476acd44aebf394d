package app.reader.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache
{
    /**
     * Used to cache typefaces.
     */
    public static final Hashtable<String, Typeface> cache =
            new Hashtable<>();

    /**
     * Fetches the typeface from the assets and stores it in the cache.
     *
     * @param assets Reference to the asset manager.
     * @param assetPath Path to the asset to load.
     *
     * @return The cached typeface.
     */
    public static Typeface loadTypeface(AssetManager assets, String assetPath)
    {
        // The check and insert happen under one lock, so each path is created at most once. A
        // failure in createFromAsset caches nothing.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                Typeface typeface = Typeface.createFromAsset(assets, assetPath);

                cache.put(assetPath, typeface);
            }
            return cache.get(assetPath);
        }
    }
}
