package cn.com.garrolix.corelib.app;

import android.content.Context;

import java.io.File;

/**
 * The app's own directories.
 */
public final class Environment {

    /**
     * A temp directory in the app's cache, made when missing.
     */
    public static File getTempDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
