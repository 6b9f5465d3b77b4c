package cn.com.garrolix.corelib.utils;

import android.content.Context;

/**
 * @Description APP 统一设置服务器地址工具类。
 *              该工具类也用于在登录后台之前 先设置后台地址 切检查该地址有效性。
 */
@SuppressWarnings("all")
public final class APPServerUriUtil {

    /**
     *  服务器Api应服务的通配域名
     */
    private static String _recloudWebApiDomain = ".cloudapi.example/";

    /**
     * True means GetServerUrl uses the stored server address as it is. False means it builds the
     * address from the tenant code.
     */
    public static boolean GetDiyServerState(Context context) {
        return AppUtils.getConfigDiyserverState(context);
    }
    public static void SetDiyServerState(Context context, boolean state) {
        AppUtils.setDiyServerState(context, state);
    }

    /**
     * 保存服务器地址到本地配置文件
     *
     * @param context   应用上下文
     * @param serverUrl 要保存的服务器地址
     */
    public static void SaveServerUrl(Context context, String serverUrl) {
        AppUtils.setServerUrl(context, serverUrl);
    }

    /**
     * 用于系统内各处取可正常使用的服务器地址
     *
     * @param context
     * @return 返回格式化后的符合系统规范要求的服务器地址
     */
    public static String GetServerUrl(Context context) {
        String serverUrl   = "";
        // 先判断 如果使用自定义地址，则 直接用。
        if(GetDiyServerState(context)){
             // A custom address does not go through FormatUrl. Only the trailing slash is added
             // further down.
             serverUrl = AppUtils.getServerUrl(context);
        }else {
             // 不使用自定义地址 则直接使用租户Code字段拼接。
             serverUrl = FormatUrl(AppUtils.getTenantCode(context));
        }
        // This is empty when no custom address is stored, or when the tenant code is empty,
        // because FormatUrl returns empty input unchanged. Both cases fall back to the demo
        // address.
        if (StringUtils.isNullOrEmpty(serverUrl)) {
            // 如果 还是没有 ，则使用默认 demo服务器地址
            return "https://crm.demo-server.example/";
        } else {
            // 后缀 拼接 正斜杠
            if (!serverUrl.endsWith("/")) {
                serverUrl = serverUrl + "/";
            }
            return serverUrl;
        }
    }

    /***
     * 格式化 输入参数 生成符合后台要求的 webapi 访问地址。
     * 如 输入 demo，会输出  https://demo.cloudapi.example/
     * @param tenantOrUrl 租户code或域名，或相对完整的请求地址
     */
    public static String FormatUrl(String tenantOrUrl) {
        // 空 直接返回
        if (StringUtils.isNullOrEmpty(tenantOrUrl)) {
            // Null stays null and "" stays "". The caller has to handle both.
            return tenantOrUrl;
        }
        // 带常见 协议前缀的 认为是设置过了。则直接返回
        if ((tenantOrUrl.contains("http://")) || tenantOrUrl.contains("https://")) {
            // 如果 后缀有斜杠 则直接返回上次传进来的原始字符串
            if (tenantOrUrl.endsWith("/")) {
                return tenantOrUrl;
            } else {
                //  后缀没有斜杠 则 补全下
                return tenantOrUrl + "/";
            }
        }
        else{
            //  通配域名 可不带结尾斜杠，先补全
            if ((tenantOrUrl + "/").endsWith(_recloudWebApiDomain)) {
                tenantOrUrl = tenantOrUrl + "/";
            }
            //  如果 tenantCode 中 包含了 通配域名 则 去掉
            if (tenantOrUrl.contains(_recloudWebApiDomain)) {
                tenantOrUrl = tenantOrUrl.replace(_recloudWebApiDomain, "");
            }
            return "https://" + tenantOrUrl + _recloudWebApiDomain;
        }
    }
}
