/*
 * Reads a picture's EXIF through the content resolver and turns it into a Bean_ImageExif holding
 * the formatted date and time, decimal coordinates, orientation, app name and current user name.
 * That bean then drives rotation and watermarking. addWaterMark draws a date and custom-text block
 * at the top left, and address and user lines with icons stacked upward from the bottom right,
 * scaling every size from screen pixels to image pixels. The address, province, city and district
 * fields are read by addWaterMark but never set here, so callers fill them between
 * getAssembledExif and addWaterMark. Smaller helpers tint bitmaps, copy pixels through a
 * memory-mapped temp file and append timestamped lines to a log file.
 */
package cn.com.garrolix.corelib.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.R;
import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.model.Bean_ImageExif;
import cn.com.garrolix.corelib.model.WaterMarkEntity;
import cn.com.garrolix.corelib.model.WaterMarkStyle;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The single INSTANCE makes the enum a singleton, and the methods keep no state between calls.
 */
public enum Utils_Image {
    // =================================================================================================================
    // single instance:
    // =================================================================================================================
    INSTANCE;

    // =================================================================================================================
    // constants:
    // =================================================================================================================
    private final String TAG = getClass().getSimpleName();

    // =================================================================================================================
    // methods:
    // =================================================================================================================
    public Bean_ImageExif getAssembledExif(final Context context, final Uri uri) {
        float[] latLong = new float[2];
        Bean_ImageExif assembledExif = new Bean_ImageExif();
        // When no EXIF can be read, only the product and user names below are set, and time,
        // coordinates and orientation keep the bean's defaults.
        ExifInterface exif = getExif(context, uri);

        if (null != exif) {
            exif.getLatLong(latLong);
            // EXIF DateTime is colon-separated as year:month:day hour:minute:second, which this
            // pattern parses. The resulting stamp then feeds the date, time and weekday fields.
            long stampTime = Utils_Date.timeStamp(Utils_Date.FORMAT_DATE_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND_WITH_COLON_SEPARATOR, exif.getAttribute(ExifInterface.TAG_DATETIME));
            assembledExif.setTimeStamp(stampTime);
            assembledExif.setDate(Utils_Date.format(Utils_Date.FORMAT_DATE_YEAR_MONTH_DAY_WITH_DOT_SEPARATOR, stampTime));
            assembledExif.setTime(Utils_Date.format(Utils_Date.FORMAT_DATE_HOUR_MINUTE_SECOND, stampTime));
            assembledExif.setDayOfWeek(Utils_Date.dayOfWeekZh(new Date(stampTime)));
            assembledExif.setOriginalLatitude(castLatLongFromExif(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)));
            assembledExif.setOriginalLongitude(castLatLongFromExif(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)));
            // Falls back to ORIENTATION_UNDEFINED, which getImageDegrees maps to 0.
            assembledExif.setOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED));
            LogUtils.e(JsonUtils.toJSONString(assembledExif));
        }

        // These two fields are filled whether or not EXIF was found.
        assembledExif.setProductName(AppUtils.getAppName(context));
        assembledExif.setUserName(CurrentUser.getInstance().getName());

        return assembledExif;
    }

    public ExifInterface getExif(final Context context, final Uri uri) {
        ExifInterface exif = null;

        try {
            // From Android Q, MediaStore.setRequireOriginal asks for the unredacted original so
            // GPS tags are not stripped from the stream. Older versions open the real file path
            // that parseUri resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try (InputStream in = context.getContentResolver().openInputStream(MediaStore.setRequireOriginal(uri))) {
                    if (in != null) {
                        exif = new ExifInterface(in);
                    }
                }
            } else {
                exif = new ExifInterface(parseUri(context, uri).getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return exif;
    }

    /**
     * Resolves a content URI to a file through the DATA column. If the resolver returns no cursor,
     * the URI's own path is used. If the column or the row is missing, the path stays empty.
     */
    private File parseUri(final Context context, final Uri uri) {
        String path = "";
        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (null == cursor) {
            path = uri.getPath();
        } else {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(column_index);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return new File(path);
    }

    /**
     * Sums degrees, minutes and seconds by dividing the i-th comma-separated rational by 60 to the
     * power i. For example, 30/1,15/1,3600/100 gives 30 + 15/60 + 36/3600 = 30.26. Null, empty or
     * comma-free input yields 0, and parts without a slash or with a zero denominator add nothing.
     */
    public float castLatLongFromExif(final String exifLatLong) {
        float result = 0.0f;

        if (!TextUtils.isEmpty(exifLatLong)) {
            if (exifLatLong.contains(",")) {
                String[] data = exifLatLong.split(",");
                for (int i = 0; i < data.length; i++) {
                    String spString = data[i];
                    if (!TextUtils.isEmpty(spString)) {
                        if (spString.contains("/")) {
                            String[] s2 = spString.split("/");
                            try {
                                float numerator = Float.parseFloat(s2[0]);
                                float denominator = Float.parseFloat(s2[1]);
                                if (0.0 != denominator) {
                                    result += numerator / denominator / Math.pow(60, i);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // A malformed number clears the running total, but the loop still
                                // goes on with the remaining parts.
                                result = 0.0f;
                            }
                        }
                    }
                }
            }
        }
        Log.d(TAG, "original location information: " + exifLatLong + ", casted location information: " + result);
        return result;
    }

    /**
     * Appends the message with a timestamp to records.txt under image/location on external
     * storage, creating the folder first. Nothing is written when FileUtils reports no SD card,
     * and write errors are only printed.
     */
    public void writeLog(final String message) {
        if (FileUtils.isSDCardEnabled()) {
            String path = Environment.getExternalStorageDirectory() + "/image/location/";
            File file = new File(path);
            if (!file.exists()) file.mkdirs();

            try {
                FileUtils.writeFile(path + "records.txt", "\n" + Utils_Image.getStringDate() + " " + message + "\n ", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(Utils_Date.FORMAT_DATE_YEAR_MONTH_DAY_HOUR_MINUTE_SECOND);
        // Timestamps use Shanghai time whatever the device time zone is.
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return formatter.format(currentTime);
    }

    /**
     * Builds the whole EXIF bean only to read its orientation.
     */
    public int getImageDegrees(final Context context, final Uri imagePathUri) {
        return getImageDegrees(getAssembledExif(context, imagePathUri));
    }

    public int getImageDegrees(final Bean_ImageExif imageExif) {
        return getImageDegrees(imageExif.getOrientation());
    }

    /**
     * Only the three pure rotation orientations map to degrees. Normal, mirrored, transposed and
     * undefined values all give 0.
     */
    public int getImageDegrees(final int orientation) {
        int rotate = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }

        return rotate;
    }

    /**
     * Draws on src itself when it is mutable, otherwise on a mutable ARGB_8888 copy, and returns
     * that bitmap. Any exception is printed, and the bitmap is returned as drawn so far.
     */
    public Bitmap addWaterMark(final Activity context, final Bitmap src, final Bean_ImageExif imageExif,
                               final List<Integer> resIDS, final boolean isCamera) {
        LogUtils.e(JsonUtils.toJSONString(imageExif));

        // Watermark settings come from the current user. WaterMarkStyle may be null, and each
        // style field falls back to a default when it is missing or not positive.
        WaterMarkEntity waterMarkEntity = CurrentUser.getInstance().getWaterMarkEntity();
        WaterMarkStyle waterMarkStyle = waterMarkEntity.WaterMarkStyle;

        if (null == src)
            return src;

        int textSize;
        int offset;
        int padding;
        Bitmap image = src;

        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // Sizes are given in dp for the screen and scaled by image width over screen width, so
            // the mark keeps the same share of the picture. For example, 14dp at density 3 is
            // 42px, and on a 1080px-wide screen a 4320px-wide image gets 42 * 4320 / 1080 = 168px.
            offset = SizeUtils.dp2px(Constant.WATER_MARK_TEXT_SIZE_IN_DP) * w / ScreenUtils.getScreenWidth();
            padding = SizeUtils.dp2px(5) * w / ScreenUtils.getScreenWidth();
            textSize = null == waterMarkStyle || waterMarkStyle.FontSize <= 0
                    ? SizeUtils.dp2px(Constant.WATER_MARK_TEXT_SIZE_IN_DP) * w / ScreenUtils.getScreenWidth()
                    : SizeUtils.dp2px(waterMarkStyle.FontSize) * w / ScreenUtils.getScreenWidth();

            // The style's alpha is a fraction, so 0.5 becomes 127. Zero, a negative value or no
            // style gives full opacity.
            int alpha = null == waterMarkStyle || waterMarkStyle.Alpha <= 0 ? 255 : (int) (255 * waterMarkStyle.Alpha);

            // A Canvas can only wrap a mutable bitmap, hence the copy for immutable input.
            image = src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);

            TextPaint textPaint;
            Canvas canvas = new Canvas(image);
            // Saved so that the translate for the top-left block is undone by the restore before
            // the bottom-right block is drawn.
            canvas.save();
            String text = "";

            if (waterMarkEntity.IsNeedDateTime) {
                // A zero timestamp stands for missing EXIF time, so the default time string is
                // shown instead.
                if (0 == imageExif.getTimeStamp()) {
                    text = context.getString(R.string.string_image_water_mask_time_default);
                } else {
                    text += imageExif.getDate() + "\n" + imageExif.getTime() + " " + imageExif.getDayOfWeek();
                }
            }

            if (!TextUtils.isEmpty(waterMarkEntity.WaterMarkText))
                text += null == text || text.isEmpty() ? waterMarkEntity.WaterMarkText : "\n" + waterMarkEntity.WaterMarkText;

            // The top-left block is skipped entirely when both the date and the custom text are
            // off or empty.
            if (!TextUtils.isEmpty(text)) {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(Color.WHITE);
                textPaint.setAlpha(alpha);
                textPaint.setShadowLayer(textSize / 2, 5, 5, Color.BLACK);
                Rect rect = new Rect();
                // The bounds height of a sample string serves as one line height and is
                // subtracted, along with three offsets, from the layout width.
                textPaint.getTextBounds("hello world!", 0, 12, rect);
                StaticLayout nameLayout = new StaticLayout(text, textPaint, w - offset * 3 - rect.height(), Layout.Alignment.ALIGN_NORMAL, 1.2F, 0.0F, true);

                // Camera pictures push the text block right by half the text size.
                float baseLineX = !isCamera ? offset : offset + textPaint.getTextSize() / 2;
                int delta = SizeUtils.dp2px(7) * w / ScreenUtils.getScreenWidth();
                // delta and padding are 7dp and 5dp scaled, so the bar is 2dp wide and sits just
                // left of the text. Its ends are pulled in by twice its width from the top and
                // bottom of the text block.
                int widthOffset = (delta - padding) * 2;
                textPaint.setStyle(Paint.Style.FILL);
                //画长条竖线
                canvas.drawRect(baseLineX - delta, offset + widthOffset, (baseLineX - padding), nameLayout.getHeight() + offset - widthOffset, textPaint);
                // Layouts draw at the canvas origin, so moving the origin places the text at
                // (baseLineX, offset).
                canvas.translate(baseLineX, offset);

                nameLayout.draw(canvas);
            }
            canvas.restore();

            // The bottom-right blocks are stacked from the bottom up: address first, then the
            // detail address above it, then the user name above both, each translated by the
            // heights below it.
            if (waterMarkEntity.IsNeedUser || waterMarkEntity.IsNeedAddress) {
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
                textPaint.setTextSize(textSize);
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(Color.WHITE);
                textPaint.setAlpha(alpha);
                textPaint.setShadowLayer(textSize / 2f, 5, 5, Color.BLACK);
                StaticLayout layoutAddress = null;
                StaticLayout layoutDetailAddress = null;
                StaticLayout layoutUser;
                int iconWidth = SizeUtils.dp2px(15) * w / ScreenUtils.getScreenWidth();
                // left starts about 2.3 text sizes in from the right margin, and the icon column
                // begins a quarter icon width to the right of it.
                int left = (int) (w - offset - (textPaint.getTextSize() * 2.3f));
                float leftIcon = left + iconWidth / 4f;
                float rightIcon = leftIcon + iconWidth;
                // Icon tops are relative to the origin translated for each text block, so each
                // icon lines up with the top of its block.
                float topIcon = iconWidth / 7f;

                if (waterMarkEntity.IsNeedAddress) {
                    canvas.save();

                    // Coordinates of exactly 0,0 count as no location and show the default
                    // location string.
                    if (0.0 == imageExif.getOriginalLongitude() && 0.0 == imageExif.getOriginalLatitude()) {
                        text = context.getString(R.string.string_image_water_mask_location_default);
                    } else {
                        text = imageExif.getAddress();
                    }

                    // The address line is drawn unless it is the default string, but with
                    // gLocationByGoogleMap it is drawn anyway. When it is drawn, left moves to the
                    // icon's right edge and becomes the width of every later layout.
                    if (!context.getString(R.string.string_image_water_mask_location_default).equals(text) || CorelibApplication.gLocationByGoogleMap) {
                        left = (int) rightIcon;
                        // ALIGN_OPPOSITE right-aligns the text inside a layout of width left that
                        // starts at x 0, so lines end at x = left.
                        layoutAddress = new StaticLayout(text, textPaint, left, Layout.Alignment.ALIGN_OPPOSITE, 1.2F, 0.0F, true);
                        //Locate on the right, bottom to top
                        canvas.translate(0.0f, h - offset - layoutAddress.getHeight());
                        layoutAddress.draw(canvas);
                    }
                    canvas.restore();

                    //Use sdk
                    if (!CorelibApplication.gLocationByGoogleMap) {
                        // Without gLocationByGoogleMap, a province, city and district line is
                        // drawn above the address with the location icon.
                        canvas.save();
                        if (0.0 == imageExif.getOriginalLongitude() && 0.0 == imageExif.getOriginalLatitude()) {
                            text = context.getString(R.string.string_image_water_mask_location_default);
                        } else {
                            text = imageExif.getProvinceName() + imageExif.getCityName() + imageExif.getDistrictName();
                        }

                        // One icon width narrower, so this right-aligned text ends an icon width
                        // before x = left.
                        layoutDetailAddress = new StaticLayout(text, textPaint, left - iconWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.2F, 0.0F, true);
                        //Right-aligned, above the address
                        canvas.translate(0.0f, h - offset - (null != layoutAddress ? layoutAddress.getHeight() : 0) - layoutDetailAddress.getHeight());
                        layoutDetailAddress.draw(canvas);

                        RectF geoAddressIconRect = new RectF();
                        geoAddressIconRect.left = leftIcon;
                        geoAddressIconRect.right = rightIcon;
                        geoAddressIconRect.top = topIcon;
                        geoAddressIconRect.bottom = geoAddressIconRect.top + iconWidth;
                        // The icon is stretched into an iconWidth square at the icon column.
                        Bitmap addressIcon = ((BitmapDrawable) (context.getResources().getDrawable(R.drawable.location_icon))).getBitmap();
                        canvas.drawBitmap(addressIcon, null, geoAddressIconRect, null);

                        canvas.restore();
                    }
                }

                if (waterMarkEntity.IsNeedUser) {
                    layoutUser = new StaticLayout(imageExif.getUserName(), textPaint, left - iconWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.2F, 0.0F, true);
                    // Heights of blocks that were not drawn count as 0, and the 20px gap is added
                    // only when some location block exists.
                    int geoLayoutHeight = null != layoutAddress ? layoutAddress.getHeight() : 0;
                    int detailLayoutHeight = null != layoutDetailAddress ? layoutDetailAddress.getHeight() : 0;
                    int offsetBetween = geoLayoutHeight == 0 && detailLayoutHeight == 0 ? 0 : 20;
                    // There is no save or restore here because this is the last drawing step on
                    // the canvas.
                    canvas.translate(0.0F, h - offset - geoLayoutHeight - detailLayoutHeight - layoutUser.getHeight() - offsetBetween);

                    layoutUser.draw(canvas);

                    RectF userIconRect = new RectF();
                    userIconRect.left = leftIcon;
                    userIconRect.right = rightIcon;
                    userIconRect.top = topIcon;
                    userIconRect.bottom = userIconRect.top + iconWidth;
                    Bitmap userNameIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.user_icon)).getBitmap();
                    canvas.drawBitmap(userNameIcon, null, userIconRect, null);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * SRC_IN keeps each source pixel's alpha and replaces its colour, giving a silhouette in the
     * given color; for example, a half-transparent pixel becomes color at half alpha. The result
     * is a new bitmap of the same size and config.
     */
    public Bitmap makeTintBitmap(final Bitmap bitmap, final int color) {
        if (null == bitmap) {
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return bmp;
    }

    public Bitmap handleImageOrientation(final String imgPath, final Bean_ImageExif imgExif) {
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        return handleImageOrientation(bitmap, imgExif);
    }

    public Bitmap handleImageOrientation(final Bitmap imgBitmap, final Bean_ImageExif imgExif) {
        Matrix matrix = new Matrix();

        // A zero angle returns the very same bitmap rather than a new one.
        if (getImageDegrees(imgExif) == 0) {
            return imgBitmap;
        }

        matrix.postRotate(getImageDegrees(imgExif));

        // Rotating by 90 or 270 swaps width and height in the result, and filtering smooths the
        // resampled pixels.
        return Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(),
                imgBitmap.getHeight(), matrix, true);
    }

    /**
     * Moves pixels through a memory-mapped temp file so src can be recycled before the new
     * ARGB_8888 bitmap is allocated, keeping one pixel buffer on the heap at a time. On success
     * src is recycled, and the catch returns src instead of a copy.
     */
    public static Bitmap copy(Context context, Bitmap src) {
        Bitmap bitmap;
        File file = null;
        RandomAccessFile randomAccessFile = null;

        try {
            file = new File(cn.com.garrolix.corelib.app.Environment.getTempDirectory(context), "tmp.txt");

            // A leftover temp file is removed so the mapping starts from a fresh file, and mkdirs
            // makes sure its folder exists.
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            randomAccessFile = new RandomAccessFile(file, "rw");
            int w = src.getWidth();
            int h = src.getHeight();
            FileChannel fileChannel = randomAccessFile.getChannel();
            // Maps four bytes per pixel, so 4000 x 3000 gives 48,000,000 bytes. Mapping in
            // read-write mode grows the file to that size.
            MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, w * h * 4);
            src.copyPixelsToBuffer(mappedByteBuffer);
            src.recycle();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // copyPixelsToBuffer advanced the buffer position, so it is rewound before reading
            // back.
            mappedByteBuffer.position(0);
            bitmap.copyPixelsFromBuffer(mappedByteBuffer);
            fileChannel.close();
            randomAccessFile.close();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = src;
            // Closing the file closes its channel too.
            CloseUtils.closeIOQuietly(randomAccessFile);
            if (file != null) {
                file.delete();
            }
        }

        return bitmap;
    }

    // =================================================================================================================
    // inner class:
    // =================================================================================================================
    public static final class Constant {
        /**
         * Default watermark text size in dp, which also sets the scaled margin offset.
         */
        public static final int WATER_MARK_TEXT_SIZE_IN_DP = 14;

    }
}
