/*
 * Launches the whole app against the stub server and reports what it shows; nothing is asserted.
 * Both the server URL and the rent-code server key point at the server's base URL before the
 * launcher activity is built, and the server is stopped in finally whatever fails. printTexts
 * walks the decor view tree depth-first, in child order, to list what a user would read.
 */
package cn.com.garrolix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.authentication.AuthenticationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): runs the server stand-in on this machine over a copy of its data file,
 * points the app's settings at it, opens the manifest's launcher activity under Robolectric,
 * prints the screen's visible texts and saves a screenshot. Not part of the test run: the pom's
 * surefire excludes it, and -Dtest=StartApp runs it (-Dport=, -Dscreenshot= to choose).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = File.createTempFile("stand-in", ".json");
        data.deleteOnExit();
        Files.copy(new File("stubs/server/data.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Integer.getInteger returns 0 when -Dport is absent, and port 0 is expected to make
        // StubServer take any free port.
        StubServer server = StubServer.start(Integer.getInteger("port", 0), data);
        try {
            System.out.println("stand-in server at " + server.baseUrl());
            Context context = RuntimeEnvironment.getApplication();
            AppUtils.setServerUrl(context, server.baseUrl());
            // The rent-code server key points at the same base URL, so a rent-code lookup also
            // reaches the stub.
            new ConfigurationManager(context).putString(AuthenticationManager.RENT_CODE_SERVER_KEY, server.baseUrl());

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling runs work posted during setup before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen: " + launcher.getName());

            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // The qualifiers give a 360x640 dp screen at xhdpi, 2 px per dp, so a full-screen
            // decor view gives a 720x1280 image.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("screenshot", "target/start/screen.png"));
            // getAbsoluteFile gives a bare file name a parent directory; getParentFile alone would
            // return null for it.
            png.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    /** Each shown text, or a hint in brackets where a field is empty. */
    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, and with no hint nothing is printed.
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
