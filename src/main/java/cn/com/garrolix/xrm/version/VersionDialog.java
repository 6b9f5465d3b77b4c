package cn.com.garrolix.xrm.version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.com.garrolix.xrm.R;

/**
 * Tells the user that the server has a newer app version and what it brings.
 */
public class VersionDialog {
    private final Context mContext;
    private final VersionModel mVersion;

    public VersionDialog(Context context, VersionModel version) {
        mContext = context;
        mVersion = version;
    }

    /** Shows the new version; the listener runs when the user goes on. */
    public void show(DialogInterface.OnClickListener onGoOn) {
        String description = mVersion.getDescription() == null ? "" : mVersion.getDescription();
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.version_new_title, mVersion.getVersionCode()))
                .setMessage(description)
                .setCancelable(false)
                .setPositiveButton(R.string.version_go_on, onGoOn)
                .show();
    }
}
