package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;

import java.io.File;

/**
 * @Description App工具方法类
 */
@SuppressWarnings("all")
public final class AppUtils {
    // 在Configuration中存储更多安装包标识常量
    private static final String CONFIG_MORE_PACKAGE = "config.more.package";
    // 在Configuration中存储离线模式常量
    private static final String CONFIG_OFFLINE_STATUS = "config.offline.status";
    // 在Configuration中存储H5开启debug模式常量
    private static final String CONFIG_HTML_DEBUGGABLE = "config.html.debuggable";
    // 在Configuration中存储服务器地址常量
    private static final String CONFIG_SERVER_URL = "config.server.url";
    // 在Configuration中 存储 口碑云 平台地址的常量Key
    private static final String CONFIG_KC_URL = "config.server.kc.url";
    // 在Configuration中存储 口碑云 平台租期码的Key
    private static final String CONFIG_KC_RENTCODE = "config.server.kc.rentcode";
    // 在Configuration中存储短信服务器地址常量
    private static final String CONFIG_MSG_SERVER_URL = "config.server.msg.url";
    // 存储处理短信服务器的手机号
    private static final String CONFIG_MSG_PHONE_NUMB = "config.server.msg.numb";
    // 自定义服务器地址常量
    private static final String CONFIG_CUSTOM_SERVER_URL = "config.server.custom.url";

    /**
     * The key ends with a dot and is used exactly as written as a single key.
     */
    private static final String CONFIG_HTML_VERSION = "config.html.version.";

    /**
     * APPServerUriUtil reads this flag to choose between the stored server address and the
     * tenant-code address.
     */
    private static final String CONFIG_DIYSERVER_STATE = "config.diyserver.state";
    private static final String TENANT_CODE = "config.tenant.code";
    private static final String PRIVACY = "config.privacy";
    private static final String CONFIG_CURRENT_USER_INFORMATION = "config.user.information.current";

    /**
     * 获取App名称
     *
     * @param context 上下文
     * @return 失败返回""
     */
    public static String getAppName(Context context) {
        int labelRes;
        try {
            // When the label is not a string resource, labelRes is 0 and getString throws. The
            // exception is caught and "" is returned.
            labelRes = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取App版本名称
     *
     * @param context 上下文
     * @return 失败返回null
     */
    public static String getVersionName(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        if (pInfo != null) {
            return pInfo.versionName;
        }
        return null;
    }

    /**
     * 包名
     *
     * @param context 上下文
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns null when the package name is empty or the package manager does not know it.
     */
    public static PackageInfo getPackageInfo(Context context) {
        String packageName = context.getPackageName();
        if (StringUtils.isNullOrEmpty(packageName)) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 安装应用
     *
     * @param path 安装包路径
     * @param name 安装包名称
     */
    public static void installApk(final Context parent, String path, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0开始做的是私有文件可访问性更改
            uri = FileProvider.getUriForFile(parent, parent.getApplicationContext().getPackageName() + ".fileprovider", new File(path, name));
            // Without this grant the installer cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else { // Android 7.0以下
            intent.setDataAndType(FileUtils.getUriForFile(parent, new File(path, name)), "application/vnd.android.package-archive");
        }
        try {
            parent.startActivity(intent);
        } catch (Exception e) {
            // Toast needs a thread with a Looper, so this thread prepares one. loop() does not
            // return until that looper quits, which it does once the long toast has had its time.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare(); // 子线程让Toast显示一下
                    ToastUtils.longToast(parent, "文件安装失败,请到文件管理根目录找到MobileClient.apk文件，手动点击安装");
                    new Handler().postDelayed(Looper.myLooper()::quitSafely, 5000);
                    Looper.loop();
                }
            }.start();
        }
    }

    public static boolean isAppDebuggable(Context context) {
        return isAppDebuggable(context, context.getPackageName());
    }

    public static boolean isAppDebuggable(Context context, String pkgName) {
        boolean debuggable = false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if (pkgInfo != null) {
                // This tests the FLAG_DEBUGGABLE bit of the installed application's flags.
                debuggable = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed counts as not debuggable.
            debuggable = false;
        }
        return debuggable;
    }

    /**
     * 设置 该产品 是否存在多个安装包
     *
     * @param context   上下文
     * @param hasMorePackage boolean true 表示 产品是有两个安装包，如分为通用版和RFID版。
     *                          false 只有通用版
     */
    public static void setMorePackage(Context context, boolean hasMorePackage) {
        // Each setter and getter opens a new ConfigurationManager over the given context. Values
        // live only under the key constants above.
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putBoolean(CONFIG_MORE_PACKAGE, hasMorePackage);
    }

    /**
     * 判断 该产品 是否存在rfid功能安装包
     *
     * @param context 上下文
     * @return boolean true 表示还存在rfid版安装包。
     * false 只有通用版
     */
    public static boolean hasMorePackage(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getBoolean(CONFIG_MORE_PACKAGE);
    }

    /**
     * 设置 离线状态
     *
     * @param context 上下文
     * @param offlineStatus  离线状态:
     *                       0 表示 离线登录， 暂时不支持 离线答题， 答题操作不可用
     *                       1 表示 离线登录，可 离线答题。 支持 离线答题功能。
     */
    public static void setOffLineStatus(Context context, int offlineStatus) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        // Stored as a plain int. The documented values are 0 and 1.
        cfgMgr.putInt(CONFIG_OFFLINE_STATUS, offlineStatus);
    }

    /**
     * 取 离线状态
     *
     * @param context 上下文
     @return   离线状态:
     * 0 表示 离线登录， 暂时不支持 离线答题， 答题操作不可用
     * 1 表示 离线登录，可 离线答题。 支持 离线答题功能。
     */
    public static int getOffLineStatus(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getInt(CONFIG_OFFLINE_STATUS);
    }

    /**
     * 设置 H5 是否开启debug模式
     *
     * @param context        上下文
     * @param htmlDebuggable true 表示 开启debug模式
     *                       false 表示 关闭 debug模式
     */
    public static void setHtmlDebuggable(Context context, boolean htmlDebuggable) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putBoolean(CONFIG_HTML_DEBUGGABLE, htmlDebuggable);
    }

    /**
     * 判断 是否开启了H5 Debug模式
     *
     * @param context 上下文
     * @return boolean true 表示 开启debug模式
     * false 表示 关闭 debug模式
     */
    public static boolean isHtmlDebuggable(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getBoolean(CONFIG_HTML_DEBUGGABLE);
    }

    /**
     * 设置服务器地址
     *
     * @param context   上下文
     * @param serverUrl 服务器地址
     */
    public static void setServerUrl(Context context, String serverUrl) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putString(CONFIG_SERVER_URL, serverUrl);
    }

    /**
     * 取服务器地址
     *
     * @param context 上下文
     * @return 服务器地址
     */
    public static String getServerUrl(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getString(CONFIG_SERVER_URL);
    }

    /**
     * 设置 口碑云 服务器地址
     *
     * @param kcUrl 口碑云 服务器地址
     */
    public static void setKCUrl(String kcUrl) {
        // The KC methods take the application context from CorelibApplication, so callers need no
        // Context.
        ConfigurationManager cfgMgr = new ConfigurationManager(CorelibApplication.getContext());
        cfgMgr.putString(CONFIG_KC_URL, kcUrl);
    }

    /**
     * 取 口碑云 服务器地址
     *
     * @return 口碑云 服务器地址
     */
    public static String getKCUrl() {
        ConfigurationManager cfgMgr = new ConfigurationManager(CorelibApplication.getContext());
        return cfgMgr.getString(CONFIG_KC_URL);
    }

    /**
     * 取 其实此处为 口碑云 的 租户码
     *
     * @return 口碑云 租户码
     */
    public static String getKCRentcode() {
        ConfigurationManager cfgMgr = new ConfigurationManager(CorelibApplication.getContext());
        return cfgMgr.getString(CONFIG_KC_RENTCODE);
    }

    /**
     * 设置 口碑云 租户码
     *
     * @param rentCode 租户码
     */
    public static void setKCRentcode(String rentCode) {
        ConfigurationManager cfgMgr = new ConfigurationManager(CorelibApplication.getContext());
        cfgMgr.putString(CONFIG_KC_RENTCODE, rentCode);
    }

    /**
     * 设置 短信接口服务器地址
     *
     * @param context   上下文
     * @param serverUrl 短信接口服务器地址
     */
    public static void setMsgServerUrl(Context context, String serverUrl) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putString(CONFIG_MSG_SERVER_URL, serverUrl);
    }

    /**
     * 取 短信接口服务器地址
     *
     * @param context 上下文
     * @return 短信接口服务器地址
     */
    public static String getMsgServerUrl(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getString(CONFIG_MSG_SERVER_URL);
    }

    /**
     * 取 短信触发手机号
     *
     * @param context 上下文
     * @return 短信触发手机号
     */
    public static String getMsgPhoneNumb(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getString(CONFIG_MSG_PHONE_NUMB);
    }

    /**
     * 设置短信触发手机号
     *
     * @param context   上下文
     * @param phoneNumb 短信接口服务器手机号
     */
    public static void setMsgPhoneNumb(Context context, String phoneNumb) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putString(CONFIG_MSG_PHONE_NUMB, phoneNumb);
    }

    /**
     * 设置自定义服务器地址
     *
     * @param context   上下文
     * @param serverUrl 自定义服务器地址
     */
    public static void setCustomServerUrl(Context context, String serverUrl) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        cfgMgr.putString(CONFIG_CUSTOM_SERVER_URL, serverUrl);
    }

    /**
     * 取自定义服务器地址
     *
     * @param context 上下文
     * @return 自定义服务器地址
     */
    public static String getCustomServerUrl(Context context) {
        ConfigurationManager cfgMgr = new ConfigurationManager(context);
        return cfgMgr.getString(CONFIG_CUSTOM_SERVER_URL);
    }

    /**
     * 设置H5版本号
     *
     * @param context 上下文
     * @param versionCode 版本号
     */
    public static void setHtmlVersionCode(Context context, String versionCode){
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        // Written under the fixed key CONFIG_HTML_VERSION, so only one version is kept.
        cfgMgr.putString(CONFIG_HTML_VERSION,versionCode);
    }

    /**
     * 取H5版本号
     *
     * @param context 上下文
     * @return 服务器端html版本号，未设置时返回 0.0.0.00000
     */
    public static String getHtmlVersionCode(Context context){
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        String htmlVersion=cfgMgr.getString(CONFIG_HTML_VERSION);
        // An unset or empty value becomes "0.0.0.00000", so callers always get a non-empty version
        // string.
        if(StringUtils.isNullOrEmpty(htmlVersion)){
            htmlVersion="0.0.0.00000";
        }
        return htmlVersion;
    }

    /**
     * 判断是否有sdCard存在
     *
     * @return true is exist, false not exist
     */
    public static boolean isSdcardAvailable() {
        // Only MEDIA_MOUNTED counts. A read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static String getStringMetaData(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns the value of the manifest meta-data entry for key. A package that cannot be
            // found, or an application without meta-data, gives null.
            if (applicationInfo.metaData != null) {
                value = applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            value = null;
        }
        return value;
    }

    /**
     * 获取当前设备的类型，如手机 平板
     *
     * @param context
     * @return mobile 手机
     * pad 平板
     */
    public static String getDeviceType(Context context) {
        String deviceType = "mobile";
        // Compares the screen size bits of screenLayout. LARGE and XLARGE give "pad", SMALL and
        // NORMAL give "mobile".
        boolean isPad = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isPad) {
            deviceType = "pad";
        }
        return deviceType;
    }

    /**
     * 设置APP是否使用自定义服务器的标志
     * @param context 应用环境
     * @param isDiyServer 是 或 否 使用自定义服务器地址。
     */
    public static void setDiyServerState(Context context,boolean isDiyServer){
        // Read back by getConfigDiyserverState, which APPServerUriUtil uses through
        // GetDiyServerState.
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        cfgMgr.putBoolean(CONFIG_DIYSERVER_STATE,isDiyServer);
    }

    /**
     * 判断APP是否使用自定义服务器的标志
     * @param context 应用环境
     * @return true 表示使用自定义服务器地址，否则表示不使用。
     */
    public static boolean getConfigDiyserverState(Context context){
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        return cfgMgr.getBoolean(CONFIG_DIYSERVER_STATE);
    }

    /**
     * 获得客户代码（租户代码）
     * @param context
     * @return
     */
    public static String getTenantCode(Context context) {
       ConfigurationManager cfgMgr=new ConfigurationManager(context);
        return cfgMgr.getString(TENANT_CODE);
    }

    public static void setShowPrivacy(Context c, boolean isShow) {
        ConfigurationManager cfgMgr=new ConfigurationManager(c);
        cfgMgr.putBoolean(PRIVACY, isShow);
    }

    public static boolean getShowPrivacy(Context context) {
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        return cfgMgr.getBoolean(PRIVACY);
    }

    /**
     * 获得当前登录用户信息
     * @param context
     * @return
     */
    public static String getCurrentUser(Context context) {
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        // Returns "" when nothing has been stored.
        return cfgMgr.getString(CONFIG_CURRENT_USER_INFORMATION ,"");
    }

    /**
     * 保存当前登录用户信息
     * @param context
     * @param account
     */
    public static void setCurrentUser(Context context, String account) {
        ConfigurationManager cfgMgr=new ConfigurationManager(context);
        cfgMgr.putString(CONFIG_CURRENT_USER_INFORMATION, account);
    }

    /**
     * One timestamp is shared by every caller in the process, not one per view.
     */
    private static long lastClick;

    public static boolean isQuickClick() {
        long currentClick = System.currentTimeMillis();
        long diff = currentClick - lastClick;
        // A quick click does not update lastClick, so the 300 ms window counts from the last
        // accepted click. For clicks at 0, 200 and 350 ms, the 200 ms click is quick and the 350
        // ms click is accepted. The first call sees lastClick 0 and returns false.
        if (diff < 300) {
            return true;
        }
        lastClick = currentClick;
        return false;
    }
}
