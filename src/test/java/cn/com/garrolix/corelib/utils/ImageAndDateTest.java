/*
 * Checks image and date utilities on real pixels, using Robolectric's native graphics. photo()
 * writes a JPEG with known colours, date, GPS position and orientation, and the EXIF, rotation and
 * watermark tests read it back through Utils_Image; the watermark test also sets the watermark
 * settings and name on the CurrentUser singleton and clears the settings afterwards. The date
 * tests compare Utils_Date and DateUtils output with SimpleDateFormat and Calendar results
 * computed from the current clock.
 */
package cn.com.garrolix.corelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_ImageExif;
import cn.com.garrolix.corelib.model.WaterMarkEntity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAndDateTest {
    /**
     * Gives each test its own folder, removed after the test, so photo() can reuse the name
     * photo.jpg every time.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 400x300 JPEG, left half red, right half blue, shot 2020-01-31 (a Friday), turned 90 degrees. */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The first clip limits drawColor to the left half; the second uses REPLACE so it swaps
        // the clip for the right half, since intersecting [0,200) with [200,400) would leave
        // nothing to paint.
        canvas.clipRect(0, 0, 200, 300);
        canvas.drawColor(Color.RED);
        canvas.clipRect(200, 0, 400, 300, android.graphics.Region.Op.REPLACE);
        canvas.drawColor(Color.BLUE);
        File file = tmp.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:31 08:05:00");
        // Degrees, minutes and seconds as rationals: 30 + 15/60 + 36/3600 = 30.26 north, and 120 +
        // 30/60 + 0 = 120.5 east, the values the first test expects.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "30/1,15/1,3600/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "120/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // ROTATE_90 is what getImageDegrees is expected to report as 90 and what makes
        // handleImageOrientation swap width and height.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void exifOfAPhotoComesBackAssembled() throws Exception {
        CurrentUser.getInstance().setName("张三");
        Bean_ImageExif exif = Utils_Image.INSTANCE.getAssembledExif(context, Uri.fromFile(photo()));

        // The expected stamp is parsed in the JVM's default time zone from the same wall-clock
        // time as the EXIF tag.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-31 08:05:00").getTime(), exif.getTimeStamp());
        assertEquals("2020.01.31", exif.getDate());
        assertEquals("08:05:00", exif.getTime());
        assertEquals("星期五", exif.getDayOfWeek());
        assertEquals(30.26f, exif.getOriginalLatitude(), 0.0001f);
        assertEquals(120.5f, exif.getOriginalLongitude(), 0.0001f);
        assertEquals(90, Utils_Image.INSTANCE.getImageDegrees(exif));
        assertEquals("张三", exif.getUserName());
    }

    @Test
    public void belowApi29AnImageTheResolverHasNoRowForHasNoExif() {
        RoboCursor empty = new RoboCursor();
        // The resolver answers this URI with a DATA column and zero rows, so no file path can be
        // read from it.
        empty.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        empty.setResults(new Object[0][]);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(context.getContentResolver()).setCursor(uri, empty);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in this sandbox, so it is forced to 28
        // only for this call and restored in finally even when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertNull(Utils_Image.INSTANCE.getExif(context, uri));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aTurnedPhotoIsRotatedUpright() throws Exception {
        File file = photo();
        Bean_ImageExif exif = Utils_Image.INSTANCE.getAssembledExif(context, Uri.fromFile(file));

        Bitmap decoded;
        // decodeStream, as decodeFile under Robolectric on JDK 17 needs java.io opened to it.
        try (FileInputStream in = new FileInputStream(file)) {
            decoded = BitmapFactory.decodeStream(in);
        }
        Bitmap upright = Utils_Image.INSTANCE.handleImageOrientation(decoded, exif);

        // Turning by 90 degrees swaps the sides: 400x300 becomes 300x400.
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // Turned clockwise: the red left half is now on top, the blue right half below.
        assertTrue(isRed(upright.getPixel(150, 100)));
        assertTrue(isBlue(upright.getPixel(150, 300)));
        exif.setOrientation(ExifInterface.ORIENTATION_NORMAL);
        assertSame(upright, Utils_Image.INSTANCE.handleImageOrientation(upright, exif));
    }

    @Test
    public void watermarkDrawsTimeTextAndUser() throws Exception {
        WaterMarkEntity mark = new WaterMarkEntity();
        mark.IsNeedDateTime = true;
        mark.IsNeedUser = true;
        mark.WaterMarkText = "Site check";
        // Watermark settings live on the CurrentUser singleton, so they are cleared in finally to
        // keep them from reaching later tests.
        CurrentUser.getInstance().setWaterMarkEntity(mark);
        CurrentUser.getInstance().setName("zhangsan");
        Bean_ImageExif exif = Utils_Image.INSTANCE.getAssembledExif(context, Uri.fromFile(photo()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);

        Bitmap marked;
        Bitmap withAddress;
        try {
            // The first call is handed its own mutable copy, leaving src itself for the second
            // call.
            marked = Utils_Image.INSTANCE.addWaterMark(activity, src.copy(Bitmap.Config.ARGB_8888, true), exif, null, false);
            // The photo has GPS, but no lookup fills its address: the user line and both icons still show.
            mark.IsNeedAddress = true;
            withAddress = Utils_Image.INSTANCE.addWaterMark(activity, src, exif, null, false);
        } finally {
            CurrentUser.getInstance().setWaterMarkEntity(null);
        }
        // Blue and red pixels must both appear in the bottom-right quarter, from (200, 150)
        // onward.
        assertTrue(anyPixel(withAddress, 200, 150, ImageAndDateTest::isBlue));
        assertTrue(anyPixel(withAddress, 200, 150, ImageAndDateTest::isRed));

        // The time and text block stands at the top left, the user line with its icon at the bottom right.
        int changed = 0;
        // Counts non-black pixels in the 200x100 block at the top left; more than 500 of its
        // 20,000 pixels must have changed.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                if (marked.getPixel(x, y) != Color.BLACK) changed++;
        assertTrue("pixels changed at top left: " + changed, changed > 500);
        assertTrue(anyPixel(marked, 300, 200, ImageAndDateTest::isBlue));
        assertEquals(Color.BLACK, marked.getPixel(200, 150));
    }

    @Test
    public void weekdayNamesFollowCalendar() {
        // 12 May 2024 was a Sunday and 18 May 2024 a Saturday.
        assertEquals("星期日", Utils_Date.dayOfWeekZh(Utils_Date.parse("yyyy-MM-dd", "2024-05-12")));
        assertEquals("星期六", Utils_Date.dayOfWeekZh(Utils_Date.parse("yyyy-MM-dd", "2024-05-18")));
        // Text the pattern cannot parse gives a stamp of 0 instead of an exception.
        assertEquals(0, Utils_Date.timeStamp("yyyy:MM:dd HH:mm:ss", "not a date"));
    }

    @Test
    public void friendlyDatesForTheNextDaysTodayYesterdayAndOlder() {
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        // Only the date moves to tomorrow, and hour and minute are fixed at 10:00, so the expected
        // text needs no formatting.
        Calendar tomorrowAtTen = Calendar.getInstance();
        tomorrowAtTen.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowAtTen.set(Calendar.HOUR_OF_DAY, 10);
        tomorrowAtTen.set(Calendar.MINUTE, 0);
        assertEquals("明天 10:00", DateUtils.getFriendlyDateString(tomorrowAtTen.getTimeInMillis(), true));
        tomorrowAtTen.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("后天", DateUtils.getFriendlyDateString(tomorrowAtTen.getTimeInMillis(), false));
        Calendar fourDaysAgo = Calendar.getInstance();
        fourDaysAgo.setTimeInMillis(now - 4 * day);
        // Index 0 is blank because Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
        String[] names = {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(now)), DateUtils.getFriendlyDateString(now, true));
        assertEquals("昨天", DateUtils.getFriendlyDateString(now - day, false));
        assertEquals("昨天" + new SimpleDateFormat(" HH:mm").format(new Date(now - day)), DateUtils.getFriendlyDateString(now - day, true));
        // Four days back gives the weekday name; thirty days back gives the full date.
        assertEquals(names[fourDaysAgo.get(Calendar.DAY_OF_WEEK)], DateUtils.getFriendlyDateString(now - 4 * day, false));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now - 30 * day)), DateUtils.getFriendlyDateString(now - 30 * day, false));
        // The two gaps differ by 1 ms around 30,000 ms, so the answers must differ at that
        // boundary.
        assertNotEquals(DateUtils.isCloseEnough(now, now + 29_999), DateUtils.isCloseEnough(now, now + 30_000));
    }

    /** Whether a pixel right of x and below y passes the test. */
    private static boolean anyPixel(Bitmap bitmap, int x0, int y0, java.util.function.IntPredicate test) {
        for (int x = x0; x < bitmap.getWidth(); x++)
            for (int y = y0; y < bitmap.getHeight(); y++)
                if (test.test(bitmap.getPixel(x, y))) return true;
        return false;
    }

    private static boolean isRed(int c) {
        // Thresholds rather than exact colours, so JPEG-compressed and anti-aliased pixels still
        // count.
        return Color.red(c) > 180 && Color.blue(c) < 90;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 180 && Color.red(c) < 90;
    }
}
