package cn.com.garrolix.testing;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

/** Checks that a per-context cache lets a context go once its caller drops it. */
public final class ContextKeeping {

    private ContextKeeping() {
    }

    /** Hands a fresh context to the cache, drops it and runs the collector for at most a second. */
    public static void assertNotKept(Consumer<Context> cache) throws InterruptedException {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication());
        cache.accept(context);
        WeakReference<Context> kept = new WeakReference<>(context);
        context = null;
        for (int i = 0; i < 50 && kept.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(kept.get());
    }
}
