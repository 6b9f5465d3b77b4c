/*
 * Business card recognition entry point. identifyVCard reads the server URL, normalizes it to end
 * in a slash, constructs a RestClient and returns null.
 */
package cn.com.garrolix.corelib.ocr;

import android.content.Context;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;

public class OcrManager {
    /**
     * 识别名片
     *
     * @param context
     * @param data       文件Base64
     * @return
     */
    public VCard identifyVCard(Context context, String data) {
        String serverUrl = AppUtils.getServerUrl(context);
        // Example: "abc" becomes "abc/", while "abc/" is left as is.
        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }

        RestClient restClient = new RestClient(context);
        return null;
    }
}
