package cn.com.garrolix.xrm.version;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.Environment;
import cn.com.garrolix.corelib.rest.RestResponse;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.PerContextCache;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.blankj.utilcode.util.ZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * Asks the server (GetUpdateInfo, sent without token) for the newest app and H5 package, and
 * keeps the unpacked H5 package that the main screen shows. There is one manager per Context,
 * held weakly with it, so a destroyed activity is not kept.
 */
public class VersionManager {
    private static final String CLIENT_TYPE_APP = "android";
    private static final String CLIENT_TYPE_HTML5 = "html5";
    private static final String HTML5_ZIP = "html5.zip";

    private static final PerContextCache<VersionManager> sVersionManagers = new PerContextCache<>(VersionManager::new);
    private final Context mContext;

    private VersionManager(Context context) {
        mContext = context;
    }

    public static VersionManager getInstance(Context context) {
        return sVersionManagers.get(context);
    }

    /** The directory of the unpacked H5 package. */
    public static File getHtml5Directory(Context context) {
        return new File(context.getFilesDir(), "html5");
    }

    /** Blocking: the server's app version, with update set when it is newer than this app. */
    public VersionModel checkAppUpdateSync() throws IOException {
        VersionModel version = fetchVersion(CLIENT_TYPE_APP);
        if (version != null) {
            version.setUpdate(compareVersions(version.getVersionCode(), AppUtils.getVersionName(mContext)) > 0);
        }
        return version;
    }

    /**
     * Blocking: when the server's H5 version differs from the stored one, downloads the package,
     * unpacks it and stores its version.
     */
    public void updateHtml5IfNecessary() throws IOException {
        VersionModel version = fetchVersion(CLIENT_TYPE_HTML5);
        if (version == null || StringUtils.isNullOrEmpty(version.getVersionCode())
                || version.getVersionCode().equals(AppUtils.getHtmlVersionCode(mContext))) {
            return;
        }
        File tempDir = Environment.getTempDirectory(mContext);
        new DownloadUtils().download2SD(AppUtils.getServerUrl(mContext) + version.getDownloadUrl(),
                tempDir.getAbsolutePath(), HTML5_ZIP);
        File zip = new File(tempDir, HTML5_ZIP);
        ZipUtils.unzipFile(zip, getHtml5Directory(mContext));
        zip.delete();
        AppUtils.setHtmlVersionCode(mContext, version.getVersionCode());
    }

    private VersionModel fetchVersion(String clientType) throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "api/PortalUpdate/GetUpdateInfo?clientType=" + clientType;
        RestResponse response = ((BaseActivity) mContext).getRestClient().getObjectSync(url, RestResponse.class);
        if (response == null || response.getErrorCode() != 0) {
            throw new IOException(response == null ? "No Response from Server" : response.getMessage());
        }
        if (!JsonUtils.isJSONObject(response.getData())) {
            return null;
        }
        return JsonUtils.parseObject(response.getData(), VersionModel.class);
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? parsePart(left[i]) : 0;
            long r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
