/*
 * Opens a map app through a URI and falls back one step at a time when nothing can handle it.
 * First it tries the app's store page through a market URI, then the download URL, and last it
 * shows a long toast. The single INSTANCE is the access point, and it keeps no state between
 * calls.
 */
package com.galdavo.smallvideorecord2.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.garrolix.corelib.utils.ToastUtils;

public enum Utils_LBS {
    INSTANCE;

    public void gotoMapApplication(Context context, Uri uri, String AMapPackageName, String URLDownload, String noPhoneModuleToastTip) {
        try{
            // No action is set, so the system resolves the intent from the URI alone. A missing or
            // unsuitable handler shows up as ActivityNotFoundException.
            Intent intentAMap=new Intent();
            intentAMap.setData(uri);
            context.startActivity(intentAMap);
        }catch(ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            //如果高德地图版本不适配或没安装，尝试从应用商店打开；
            gotoMarketForApplication(context, AMapPackageName, URLDownload, noPhoneModuleToastTip);
        }
    }

    /**
     * 如果本机没安装各种地图等功能应用则，跳转到应用商店
     * @param context
     */
    public void gotoMarketForApplication(Context context, String applicationPackageName, String URLDownload, String noPhoneModuleToastTip) {

        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.setData(Uri.parse("market://details?id="+applicationPackageName));
        // resolveActivity is checked before starting, so unlike the map launch this step does not
        // throw when no store is installed.
        if(intentView.resolveActivity(context.getPackageManager())!=null){
            context.startActivity(intentView);
        }else{
            gotoDownloadApplication(context, URLDownload, noPhoneModuleToastTip);
        }
    }

    /**
     * 如果机器无应用商店时，下载相应的应用
     * @param context
     * @param URLDownload
     * @param noPhoneModuleToastTip
     */
    private void gotoDownloadApplication(Context context, String URLDownload, String noPhoneModuleToastTip) {
        // Like the map intent, this one has no action, and its handler is found from the URL's
        // scheme.
        Intent intentView = new Intent();
        intentView.setData(Uri.parse(URLDownload));
        if(intentView.resolveActivity(context.getPackageManager())!=null){
            context.startActivity(intentView);
        }else {
            // The toast is the last step, reached only when neither a store nor a handler for the
            // download URL exists.
            ToastUtils.longToast(context, noPhoneModuleToastTip);
        }
    }
}
