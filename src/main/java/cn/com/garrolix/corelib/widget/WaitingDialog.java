package cn.com.garrolix.corelib.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait with a title and a message, shown while a screen waits for the server.
 */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
