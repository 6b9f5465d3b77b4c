/*
 * Shows an Android Toast with the given context and text, for either a short or a long duration,
 * at the platform's default position or centred on screen. Each call builds and shows a new Toast
 * at once. The centred variants set Gravity.CENTER with zero offsets before showing it.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    public static void shortToast(Context context, CharSequence content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(Context context, CharSequence content) {
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }

    public static void shortToastCenter(Context context, CharSequence content){
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public static void longToastCenter(Context context, CharSequence content){
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
