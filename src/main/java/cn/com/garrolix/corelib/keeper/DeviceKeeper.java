/*
 * Keeps a persistent device identifier. getDeviceId first looks in app preferences, then in the
 * app's external files directory. Before Android 10, and only with read permission, it also looks
 * in a folder under the external storage root and in the Music, Movies and Downloads public
 * directories. A stored value has the form id-checksum, where the checksum is a 16-character MD5
 * slice of the id plus key, and checkDeviceId rejects anything that does not match. The value
 * found or newly generated is written back to preferences and every file location, and separate
 * MediaStore helpers read and write it as an image entry under Pictures/serviceone.
 */
package cn.com.garrolix.corelib.keeper;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import cn.com.garrolix.corelib.app.CorelibApplication;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceKeeper {

  /**
   * Salt appended to the raw id before hashing. Changing it invalidates every stored id, because
   * checkDeviceId recomputes the checksum with the current value.
   */
  public static String key = "DEVICE_ID_SALT_PLACEHOLDER";

  /**
   * 获取设备ID：依次从程序内存储、外部私有存储、外部公共目录查找，找不到则新生成
   */
  public static String getDeviceId() {
    try {
      String deviceId = "";
      // 程序内寻找ID
      SharedPreferences prefs = CorelibApplication.getContext().getSharedPreferences(
          "device", Context.MODE_PRIVATE);
      String did = prefs.getString("deviceId", "");
      if (!TextUtils.isEmpty(did)) {
        // checkDeviceId returns the bare id without its checksum, or null. A stored value that
        // fails the check leaves deviceId empty, so the next source is tried.
        deviceId = checkDeviceId(did);
      }
      // 应用外部私有存储
      if (TextUtils.isEmpty(deviceId)) {
        deviceId = getDeviceIdFromFile(
            CorelibApplication.getContext().getExternalFilesDir(null),
            "/weixinrek");
      }
      // From Android 10 on, the shared-storage locations are skipped, leaving only preferences and
      // the app-private directory as sources.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // 是否有读外部存储的权限
        if (ActivityCompat
            .checkSelfPermission(CorelibApplication.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
          // 外部存储根路径
          if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdFromFile(Environment.getExternalStorageDirectory(),
                "/garrolix/weixinrek");
          }
          // 公共目录
          if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdFromFile(
                Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "/weixinrek");
          }
          if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdFromFile(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "/weixinrek");
          }
          if (TextUtils.isEmpty(deviceId)) {
            deviceId = getDeviceIdFromFile(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/weixinrek");
          }
        }
      }
      // 既存的从文件找不到，则新生成，优先使用文件内容
      if (TextUtils.isEmpty(deviceId)) {
        // A new id is a random UUID with separators stripped, so 36 characters become 32 hex
        // characters. Removing '-' matters because the stored form uses a single '-' between id
        // and checksum.
        deviceId = getUUID().replaceAll("-", "").replaceAll("_", "")
            .replaceAll(":", "");
        // 生成校验位
        deviceId = deviceId + "-" + stringToMd5(16, deviceId + key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceId", deviceId);
        editor.apply();
        saveDeviceId2File(
            deviceId);
      } else {
        // Ids found in any source come back without their checksum, so it is re-added here. The
        // value is then rewritten to all locations, restoring copies that were missing or failed
        // verification.
        deviceId = deviceId + "-" + stringToMd5(16, deviceId + key);
        // 找到已有ID，则写回程序内存储和文件
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceId", deviceId);
        editor.apply();
        saveDeviceId2File(deviceId);
      }
      // Callers get only the part before the dash, e.g. "ab12-0123456789abcdef" yields "ab12". Any
      // exception on the way yields null.
      return deviceId.split("-")[0];
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }

  }

  /**
   * Returns a random UUID in the 8-4-4-4-12 dashed form, or null if generation throws.
   */
  public static String getUUID() {
    try {
      return UUID.randomUUID().toString();
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads the file at dir plus subDir (subDir starts with a slash) and returns the verified bare
   * id. It returns null when dir is null, subDir is empty or the content fails verification. A
   * missing file returns the empty string from readText rather than null.
   */
  private static String getDeviceIdFromFile(File dir, String subDir) {
    if (dir != null && !TextUtils.isEmpty(subDir)) {
      String path = dir.getAbsolutePath() + subDir;
      String deviceId = DeviceKeeper.readText(path);
      if (deviceId != null && !TextUtils.isEmpty(deviceId)) {
        deviceId = checkDeviceId(deviceId);
        return (!TextUtils.isEmpty(deviceId)) ? deviceId : null;
      }
      return deviceId;
    }
    return null;
  }

  //region【android10公共目录查询】
  public static String getDeviceIdFromFileForAndroid11(Context context, String filePathWithName) {
    // Single-element array so the anonymous callback can store the result for the enclosing
    // method.
    final String[] deviceId = new String[1];
    final String[] projections = new String[]{  //存放要查询的文件字段信息
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        // Android10后新增字段
        MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.DATE_MODIFIED,
    };
    PermissionUtils.permission(Manifest.permission.READ_EXTERNAL_STORAGE)
        .callback(new PermissionUtils.FullCallback() {
          @Override
          public void onGranted(List<String> permissionsGranted) {
            List<InputStream> inputStreams = new ArrayList<>();
            ContentResolver contentResolver = context.getContentResolver();
            // Matches the exact relative path Pictures/serviceone/ and the display name
            // fileName.jpg, both passed as bound arguments.
            final String whereStatement =
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                    + MediaStore.Images.Media.DISPLAY_NAME + "=?";
            final String[] whereArgs = new String[]{
                Environment.DIRECTORY_PICTURES + File.separator + "serviceone" + File.separator,
                filePathWithName + ".jpg"};
            Cursor cursor = contentResolver
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, whereStatement,
                    whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
              int id_column = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
              // The loop stops at the first row whose stream opens; rows that throw
              // FileNotFoundException are skipped.
              do {
                int id = cursor.getInt(id_column);
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                InputStream inputStream = null;
                try {
                  inputStream = context.getContentResolver().openInputStream(uri);
                  inputStreams.add(inputStream);
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                }
              } while (inputStreams.isEmpty() && cursor.moveToNext());
            }
            if (cursor != null) {
              cursor.close();
            }
            if (inputStreams.size() > 0) {
              // Only the first opened stream is read, with its lines joined without separators.
              deviceId[0] = DeviceKeeper.inputStreamString(inputStreams.get(0));
            }
            // Same verification as the file sources: a valid id-checksum becomes the bare id, and
            // anything else becomes null.
            if (!TextUtils.isEmpty(deviceId[0])) {
              String fileId = checkDeviceId(deviceId[0]);
              if (!TextUtils.isEmpty(fileId)) {
                deviceId[0] = fileId;
              } else {
                deviceId[0] = null;
              }
            }
          }

          @Override
          public void onDenied(List<String> permissionsDeniedForever,
              List<String> permissionsDenied) {

          }
        }).request();
    // Returns whatever onGranted has stored by the time request() returns; on denial nothing is
    // stored and the result is null.
    LogUtils.d("download devices txt:" + deviceId[0]);
    return deviceId[0];
  }

  /**
   * Joins all lines of the stream, dropping line breaks and decoding with the platform default
   * charset. Returns null for a null stream or any read error.
   */
  public static String inputStreamString(InputStream inputStream) {
    if (inputStream == null) {
      return null;
    }
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader br;
    StringBuffer sb;
    try {
      sb = new StringBuffer();
      br = new BufferedReader(inputStreamReader);
      String data = br.readLine();
      while (data != null) {
        sb.append(data);
        data = br.readLine();
      }
      br.close();
      inputStreamReader.close();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return sb.toString();
  }

  /**
   * 更新deviceID方式：先查找同名文件，存在则删除，再重新创建并写入
   */
  public static void saveDeviceIdToFile(String fileName, String deviceId) {
    // The selection is built by string concatenation, so single quotes in fileName are doubled to
    // keep it one SQL literal, e.g. o'k becomes o''k. String.valueOf turns a null name into
    // "null".
    String[] FILE_PROJECTION = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.MediaColumns.RELATIVE_PATH,
    };
    String selection = MediaStore.MediaColumns.RELATIVE_PATH + "='" + Environment.DIRECTORY_PICTURES
        + File.separator + "serviceone" + File.separator
        + "' AND "
        + MediaStore.Images.Media.DISPLAY_NAME + "='" + String.valueOf(fileName).replace("'", "''")
        + ".jpg'";
    //获取文件uri
    Uri uri = CheckIfUriExistOnPublicDirectory(FILE_PROJECTION, selection);
    //删除同名
    if (uri != null) {
      try {
        // Deleting first keeps a single entry with this name. If the delete throws, the new entry
        // is not written.
        CorelibApplication.getContext().getContentResolver().delete(uri, null, null);
        //创建新的文件
        saveFileByMediaStore(fileName, deviceId);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    } else {//创建新的
      saveFileByMediaStore(fileName, deviceId);
    }
  }

  /**
   * 根据查询参数，获取文件uri
   */
  public static Uri CheckIfUriExistOnPublicDirectory(String[] projection,
      String selection) {
    // Returns a content URI for the first matching image row, or null when nothing matches or the
    // query gives no cursor. The cursor is closed on both paths, and the name and path read from
    // the row do not affect the result.
    ContentResolver contentResolver = CorelibApplication.getContext().getContentResolver();
    Cursor cursor = contentResolver
        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
    if (cursor != null) {
      if (cursor.getCount() > 0
          && cursor.moveToFirst()) {  //存在该文件
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
        String fileName = cursor
            .getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        String relativePath = cursor
            .getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH));
        cursor.close();
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

      } else {
        cursor.close();
      }
    }
    return null;
  }

  /**
   * 通过MediaStore在图片公共目录下创建文件并写入内容
   */
  public static void saveFileByMediaStore(String fileName, String deviceId) {
        // Inserts a MediaStore image row named fileName.jpg in Pictures/serviceone/ and writes the
        // UTF-8 bytes of deviceId as its content. If the insert returns null, nothing is written.
        ContentResolver resolver = CorelibApplication.getContext().getContentResolver();
        ContentValues values = new ContentValues();
        //设置文件路径,文件名
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/serviceone/");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
        Uri imgUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if(imgUri == null){
          return;
        }
        OutputStream outos = null;
        InputStream inputStream = null;
        try {
          if (imgUri != null) {
              outos = resolver.openOutputStream(imgUri);
              byte[] buff = deviceId.getBytes(StandardCharsets.UTF_8);
              byte[] buffer = new byte[1024];
              // Payloads over 1024 bytes are copied in 1024-byte chunks through a
              // ByteArrayInputStream, and shorter ones are written in one call. Either way the
              // whole byte array ends up in the file.
              if(buff.length>buffer.length) {
                int num;
                inputStream = new ByteArrayInputStream(buff);
                while ((num = inputStream.read(buffer)) != -1) {
                  outos.write(buffer, 0, num);
                }
              }else{
                outos.write(buff);
              }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          try {
            if(inputStream!=null){
              inputStream.close();
            }
            if(outos!=null){
              outos.flush();
              outos.close();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
  }

  //endregion


  private static void saveDeviceId2File(String deviceId) {
    // The app-private copy is written on every version. The shared copies below are written only
    // before Android 10 and only with write permission, in the same locations getDeviceId reads.
    File systemFileDir = CorelibApplication.getContext()
        .getExternalFilesDir(null);//系统外部私有存储目录，app卸载会清除
    if (systemFileDir != null) {
      String systemFilePath = systemFileDir.getAbsolutePath() + "/weixinrek";
      DeviceKeeper.writeFile(systemFilePath, deviceId);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return;
    }// 是否有写外部存储的权限
    if (ActivityCompat
        .checkSelfPermission(CorelibApplication.getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      return;
    } //外部存储根目录
    File rootDir = Environment.getExternalStorageDirectory();
    if (rootDir != null) {
      // 先创建目录，否则无法在目录下生成文件
      createDir(rootDir.getAbsolutePath() + "/garrolix");
      String rootStorePath = rootDir.getAbsolutePath() + "/garrolix/weixinrek";
      DeviceKeeper.writeFile(rootStorePath, deviceId);
    }

    //最公共的music目录
    File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    if (musicDir != null) {
      String musicPath = musicDir.getAbsolutePath() + "/weixinrek";
      DeviceKeeper.writeFile(musicPath, deviceId);
    }

    //最公共的movie目录
    File movieDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    if (movieDir != null) {
      String moviePath = movieDir.getAbsolutePath() + "/weixinrek";
      DeviceKeeper.writeFile(moviePath, deviceId);
    }

    //最公共的download目录
    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (downloadDir != null) {
      String downloadPath = downloadDir.getAbsolutePath() + "/weixinrek";
      DeviceKeeper.writeFile(downloadPath, deviceId);
    }
  }

  /**
   * 校验设备ID Id-校验位
   */
  private static String checkDeviceId(String id) {
    // Accepts only "id-checksum" with exactly one dash and a 16-character checksum equal to
    // stringToMd5(16, id + key), and returns the id part or null. For example, "a-b-c" fails the
    // dash count and "a-b" fails the length check.
    if (TextUtils.isEmpty(id)) {
      return null;
    }
    // count treats "-" as a regular expression, which matches a literal dash.
    if (count(id, "-") != 1) {
      return null;
    }
    String ids[] = id.split("-");
    if (ids.length != 2 || TextUtils.isEmpty(ids[1]) || ids[1].length() != 16) {
      return null;
    }
    String ori = ids[0];
    String md5 = ids[1];
    // 校验
    String newMD5 = stringToMd5(16, ori + key);
    if (TextUtils.isEmpty(ori) || TextUtils.isEmpty(md5) || TextUtils.isEmpty(newMD5)) {
      return null;
    }
    if (!md5.equals(newMD5)) {
      return null;
    }
    return ori;
  }

  /**
   * 统计findStr在srcStr中出现的次数
   *
   * @param srcStr  源串
   * @param findStr 要查找的字符串
   * @return 次数
   */
  public static int count(String srcStr, String findStr) {
    // Counts non-overlapping regex matches, so findStr is a pattern, not literal text. For
    // example, count("a-b-c", "-") is 2.
    int count = 0;
    Pattern p = Pattern.compile(findStr);
    Matcher m = p.matcher(srcStr);
    while (m.find()) {
      count++;
    }
    return count;
  }

  /**
   * 转为md5字符串
   **/
  public static String stringToMd5(int bit, String plainText) {
    try {
      // Hashes plainText in the platform default encoding. Each byte becomes two lowercase hex
      // digits: negative bytes are shifted by 256 and values below 16 get a leading zero, giving
      // 32 characters. bit 16 returns characters 8 to 23, bit 8 returns characters 8 to 15, and
      // any other bit, or an exception, returns null.
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(plainText.getBytes());
      byte[] digest = md.digest();

      int i;
      StringBuffer buf = new StringBuffer("");
      for (int offset = 0; offset < digest.length; offset++) {
        i = digest[offset];
        if (i < 0) {
          i += 256;
        }
        if (i < 16) {
          buf.append("0");
        }
        buf.append(Integer.toHexString(i));
      }
      /** 32位结果 */
      if (bit == 32) {
        return buf.toString();
      }
      /** 16位结果 */
      if (bit == 16) {
        return buf.toString().substring(8, 24);
      }
      /** 8位结果 */
      if (bit == 8) {
        return buf.toString().substring(8, 16);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 写入文件
   */
  public static void writeFile(String fileName, String write_str) {
    // A null string writes nothing. Otherwise the file is created if absent and its content
    // replaced; the parent directory must already exist, which is why saveDeviceId2File creates
    // one before writing there.
    if (write_str == null) {
      return;
    }
    DeviceKeeper.createFile(fileName);
    try {
      File file = new File(fileName);
      FileOutputStream fout = new FileOutputStream(file);
      byte[] buf = write_str.getBytes();
      try {
        fout.write(buf);
      } finally {
        fout.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 生成文件夹
   */
  public static boolean createDir(String path) {
    // Returns true only when the path did not exist and mkdirs succeeded. An existing path returns
    // false, the same as a failure.
    try {
      File file = new File(path);
      if (file.exists()) {
        return false;
      } else {
        boolean ret = file.mkdirs();
        if (ret) {
          return true;
        }
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * 生成新的文件
   */
  public static boolean createFile(String path) {
    // Returns true only when this call created the file. An existing file, a failed creation or an
    // exception all give false.
    boolean isFileCreated = false;
    File file = null;
    try {
      file = new File(path);
      if (file.exists()) {
        isFileCreated = false;
      } else {
        isFileCreated = file.createNewFile();
      }
    } catch (Exception e) {
      e.printStackTrace();
      isFileCreated = false;
    }
    return isFileCreated;
  }

  /**
   * 返回文件内容
   */
  public static String readText(String fileName) {
    // Joins all lines without separators. A missing file or read error yields the empty string,
    // never null, so callers test for emptiness.
    BufferedReader br = null;
    StringBuilder contentBuilder = new StringBuilder();
    try {
      File file = new File(fileName);
      if (file.exists()) {
        br = new BufferedReader(new FileReader(file));
        String data = br.readLine();
        while (data != null) {
          contentBuilder.append(data);
          data = br.readLine();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return contentBuilder.toString();
  }
}
