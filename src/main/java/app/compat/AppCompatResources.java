/*
 * Looks up color state lists and drawables for a Context. On API 23 and later, getColorStateList
 * hands the lookup to the framework. On older versions it checks a per-context cache first. On a
 * miss it inflates the resource XML with ColorStateListParser and caches the result, and as a last
 * resort it uses ContextColors.getDefaultColorStateList. Each cached entry keeps a snapshot of the
 * Configuration it was loaded under and is dropped once the context's configuration differs.
 * Drawables always go through ResourceManagerInternal.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import content.ContextColors;
import res.ColorStateListParser;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class AppCompatResources {
    private static final String TAG = "AppCompatResources";

    /**
     * Each thread gets one reusable TypedValue, so isColorResource can probe resource types
     * without allocating on every call.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    /**
     * The map holds each Context weakly, so a context's color cache goes away once nothing else
     * refers to that context. The map and its SparseArrays are only read or changed while holding
     * CACHE_LOCK.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> COLOR_STATE_LIST_CACHE
            = new WeakHashMap<>(0);
    private static final Object CACHE_LOCK = new Object();

    private static void cacheColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (CACHE_LOCK) {
            SparseArray<ColorStateListEntry> cache = COLOR_STATE_LIST_CACHE.get(context);
            if (cache == null) {
                cache = new SparseArray<>();
                COLOR_STATE_LIST_CACHE.put(context, cache);
            }
            // The configuration is copied so the snapshot keeps its load-time values even if the
            // live object changes later. append adds the entry, or replaces an earlier one with
            // the same id.
            cache.append(resId, new ColorStateListEntry(colorStateList,
                    new Configuration(context.getResources().getConfiguration())));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (CACHE_LOCK) {
            SparseArray<ColorStateListEntry> cache = COLOR_STATE_LIST_CACHE.get(context);
            if (cache == null) return null;
            if (cache.size() <= 0) return null;

            ColorStateListEntry entry = cache.get(resId);
            if (entry == null) return null;

            // A mismatch, for example after a locale or orientation change, means the list may now
            // resolve differently. The entry is removed and null is returned, so the caller loads
            // it again.
            if (entry.configuration.equals(context.getResources().getConfiguration())) {
                return entry.colorStateList;
            }

            cache.remove(resId);
            return null;
        }
    }

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        // Below API 23 the order is cache, then inflate, then the default fallback. Only lists
        // that inflate successfully are cached.
        ColorStateList cached = getCachedColorStateList(context, resId);
        if (cached != null) {
            return cached;
        }

        ColorStateList loaded = loadColorStateList(context, resId);
        if (loaded != null) {
            cacheColorStateList(context, resId, loaded);
            return loaded;
        }

        return ContextColors.getDefaultColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue getThreadTypedValue() {
        TypedValue tv = TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TYPED_VALUE.set(tv);
        }
        return tv;
    }

    private static ColorStateList loadColorStateList(Context context, int resId) {
        // A plain color value has no XML to parse. It returns null here and is served by the
        // fallback in getColorStateList.
        if (isColorResource(context, resId)) {
            return null;
        }

        Resources res = context.getResources();
        XmlResourceParser xml = res.getXml(resId);
        try {
            return ColorStateListParser.parse(res, xml, context.getTheme());
        } catch (Exception e) {
            Log.e(TAG, "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            // The parser is closed on both the success path and the failure path.
            xml.close();
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources res = context.getResources();
        TypedValue value = getThreadTypedValue();
        // resolveRefs is true, so a reference to another resource is followed to its final value
        // before the type is checked.
        res.getValue(resId, value, true);

        // If the resource type is 'color', it is not ColorStateList
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static class ColorStateListEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListEntry(ColorStateList list, Configuration configuration) {
            this.colorStateList = list;
            this.configuration = configuration;
        }
    }
}
