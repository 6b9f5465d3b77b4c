package cn.com.garrolix.corelib.utils;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * One object per Context, created on first use. The map holds both the context and the object
 * weakly, so a destroyed activity is not kept; get is synchronized so that concurrent first calls
 * share one object.
 */
public final class PerContextCache<T> {
    public interface Factory<T> {
        T create(Context context);
    }

    private final WeakHashMap<Context, WeakReference<T>> mCache = new WeakHashMap<>();
    private final Factory<T> mFactory;

    public PerContextCache(Factory<T> factory) {
        mFactory = factory;
    }

    public synchronized T get(Context context) {
        WeakReference<T> kept = mCache.get(context);
        T value = kept == null ? null : kept.get();
        if (value == null) {
            value = mFactory.create(context);
            mCache.put(context, new WeakReference<T>(value));
        }
        return value;
    }
}
