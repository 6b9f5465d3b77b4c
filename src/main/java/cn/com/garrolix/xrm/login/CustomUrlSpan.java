/*
 * Turns a click on the span into an ACTION_VIEW intent for its URL, which the system passes to
 * whatever app handles that address.
 */
package cn.com.garrolix.xrm.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link that opens its URL through the context it was given.
 */
public class CustomUrlSpan extends URLSpan {
    private final Context context;

    public CustomUrlSpan(Context context, String url) {
        super(url);
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
        // Starting an activity from a non-Activity context needs a new task, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
