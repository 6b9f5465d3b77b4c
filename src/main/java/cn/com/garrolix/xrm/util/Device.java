/*
 * Gives the app an identifier that survives cleared preferences by mirroring it to several files.
 * getDeviceId checks the preferences first, then the app files directory, then public storage
 * folders when the permission is granted. Each candidate must pass checkDeviceId, which requires
 * the form "<id>-<16 hex>", where the suffix is stringToMd5(16, id + key). When nothing passes, a
 * fresh UUID-based id is created. Either way, the checked form is written back to the preferences
 * and every file location.
 */
package cn.com.garrolix.xrm.util;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.xrm.app.XrmApplication;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

    /**
     * Appended to the id before hashing, both when an id is stored and when it is checked.
     * Changing it makes every stored copy fail the check, so a new id would be generated.
     */
    public static String key = "YOUR_DEVICE_ID_SALT";
    /**
     * Lookup order: preferences, the app external files dir, then (with read permission) /garrolix,
     * Music, Movies, Downloads. The first copy that passes checkDeviceId wins. Stored form is
     * "<id>-<16 hex>"; the bare id is returned. Returns null on any Throwable.
     */
    public static String getDeviceId() {

        try {
            SharedPreferences preferences = XrmApplication.getInstance().getSharedPreferences("device", 0);
            // An empty default means no stored value, and the file lookups follow.
            String deviceId = preferences.getString("deviceId", "");
            if (!TextUtils.isEmpty(deviceId)) {
                // Yields the bare id, or null when the stored text fails the check.
                deviceId = checkDeviceId(deviceId);
                //进行规则检测，检测不通过，重新生成一个新的id。
            }
            if (TextUtils.isEmpty(deviceId)) {
                File externalFilesDir = XrmApplication.getInstance().getExternalFilesDir(null);

                // Returns null when the directory is unavailable or the file is missing or
                // invalid.
                deviceId = getDeviceIdFromFile(externalFilesDir, "/weixinrek");


            }

            //检查是否有读写权限
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(XrmApplication.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Public folders are read only with READ_EXTERNAL_STORAGE. Each later folder is
                // tried only while no valid id has been found.
                File externalStorageDirectory = null;
                if (TextUtils.isEmpty(deviceId)) {//如果内部存储器阅读不到数据，则读取外部存储器
                    externalStorageDirectory = Environment.getExternalStorageDirectory();
                    deviceId = getDeviceIdFromFile(externalStorageDirectory, "/garrolix/weixinrek");
                }
                if (TextUtils.isEmpty(deviceId)) {//如果外部读卡器读取不到，就读取/sdcard/Music/weixinrek，很容易被误删...
                    externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    deviceId = getDeviceIdFromFile(externalStorageDirectory, "/weixinrek");
                }
                if (TextUtils.isEmpty(deviceId)) {//如果不能读取，尝试读取视频目录下的weixinrek文件
                    externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    deviceId = getDeviceIdFromFile(externalStorageDirectory, "/weixinrek");
                }
                if (TextUtils.isEmpty(deviceId)) {//如果还是不能读写，尝试读取下载目录下的weixinrek文件
                    externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    deviceId = getDeviceIdFromFile(externalStorageDirectory, "/weixinrek");
                }
            }
            // A UUID with '-', '_' and ':' removed leaves 32 hex characters. That keeps the stored
            // form down to the single '-' that checkDeviceId requires.
            if (TextUtils.isEmpty(deviceId)) {
                //如果还是获取不到，生成一个新的。
                deviceId= getUUID().replaceAll("-", "").replaceAll("_","").replaceAll(":","");
                //添加MD5校验规则。防止简单写入deviceId文件来重置设备的设备ID
                String deviceIdWithCheck = deviceId + "-" + stringToMd5(16, deviceId+key);
                // Stored as "<id>-<16 hex>", never as the bare id.
                preferences.edit().putString("deviceId", deviceIdWithCheck).apply();
                saveDeviceId2File(deviceIdWithCheck);
            } else {
                //添加MD5校验规则。防止简单写入deviceId文件来重置设备的设备ID
                String deviceIdWithCheck = deviceId + "-" + stringToMd5(16, deviceId+key);
                // A found id is rewritten everywhere too, so copies deleted from other locations
                // are restored on each call.
                preferences.edit().putString("deviceId", deviceIdWithCheck).apply();
                saveDeviceId2File(deviceIdWithCheck);
            }
            LogUtils.d("DeviceID:"+deviceId);
            // The caller gets the bare id without its check suffix.
            return deviceId;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any Throwable above ends here, so callers must handle a null id.
        return null;
    }

    public static String getUUID(){
        try{
            return UUID.randomUUID().toString();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * path is appended to the directory. Returns null when the file is missing or fails
     * the check.
     */
    private static String getDeviceIdFromFile(File dir, String path) {
        if (dir == null || TextUtils.isEmpty(path)) {
            return null;
        }
        // The path string is appended directly, so it must begin with '/'.
        String deviceId = DeviceKeeper.readText(dir.getAbsolutePath() + path);
        // An empty read result is returned unchanged, and callers treat it the same as not found.
        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = checkDeviceId(deviceId);
            //进行规则检测，检测不通过，重新生成一个新的id。
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
        }
        return deviceId;
    }

    private static void saveDeviceId2File(String deviceId) {

        // The app-specific directory is written without any permission check.
        File externalFilesDir = XrmApplication.getInstance().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            DeviceKeeper.writeFile(externalFilesDir.getAbsolutePath() + "/weixinrek", deviceId);
        }


        //有无读写权限，如果有，则保持到/sdcard/Music/weixinrek文件
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(XrmApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Public copies are written only when WRITE_EXTERNAL_STORAGE is granted.
            return;
        }
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            // The garrolix folder is created first, because it is not a standard public directory.
            DeviceKeeper.createDir(externalStorageDirectory.getAbsolutePath() + "/garrolix");
            DeviceKeeper.writeFile(externalStorageDirectory.getAbsolutePath() + "/garrolix/weixinrek", deviceId);
        }
        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        if (externalStorageDirectory != null) {
            DeviceKeeper.writeFile(externalStorageDirectory.getAbsolutePath() + "/weixinrek", deviceId);
        }

        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (externalStorageDirectory != null) {
            DeviceKeeper.writeFile(externalStorageDirectory.getAbsolutePath() + "/weixinrek", deviceId);
        }


        externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (externalStorageDirectory != null) {
            DeviceKeeper.writeFile(externalStorageDirectory.getAbsolutePath() + "/weixinrek", deviceId);
        }

    }

    /**
     * 对设备id进行规则校验
     *
     */
    private static String checkDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) return null;
        // Exactly one '-' is required. split alone would accept "abc-" as one part, and would
        // accept extra dashes in other shapes.
        if (count(deviceId, "-") != 1) return null;
        String[] split = deviceId.split("-");
        if (split.length != 2) return null;//如果分割的长度不是2，则说明不是在此系统中产生的
        // Example: "3f2a...-1a2b3c4d5e6f7a8b" passes only if the 16-character tail equals
        // stringToMd5(16, "3f2a..." + key).
        if (TextUtils.isEmpty(split[1]) || split[1].length() != 16) return null;
        String uuid = split[0];
        String s = split[1];
        String result = stringToMd5(16, uuid + key);
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(s) || TextUtils.isEmpty(result)) {
            return null;
        }
        if (s.equals(result)) {
            return uuid;//校验成功
        }
        return null;
    }

    /**
     * 获取某字符出现的次数
     */
    public static int count(String str1, String substring) {
        // substring is compiled as a regular expression; "-" matches itself literally.
        Pattern p = Pattern.compile(substring);
        Matcher m = p.matcher(str1);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Each of MD5's 16 bytes becomes two lowercase hex digits, 32 characters in all. A length of
     * 16 returns characters 8 to 23, 8 returns characters 8 to 15, and any other length returns
     * null.
     */
    public static String stringToMd5(int md5Len, String plainText) {
        try {
            // 确定计算方法
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so an id with non-ASCII characters could
            // hash differently on another platform.
            md.update(plainText.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Java bytes are signed, so adding 256 maps, for example, -1 to 255, which prints
                // as "ff".
                if (i < 0)
                    i += 256;
                // Pads single digits: 10 prints as "0a" rather than "a", which keeps every byte at
                // two characters.
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }

            if (md5Len == 32) {
                return buf.toString();
            } else if (md5Len == 16) {// 16位的加密
                return buf.toString().substring(8, 24);
            } else if (md5Len == 8) {//8位加密
                return buf.toString().substring(8, 16);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
