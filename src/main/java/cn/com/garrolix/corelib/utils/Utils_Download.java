/*
 * Downloads one URL into a file on the calling thread, copying it in 1024-byte chunks and
 * reporting progress, completion or failure to a listener. The single enum instance keeps a cancel
 * flag and the current HTTP connection in volatile fields, so that stop, called from another
 * thread, can end a running start. start clears the flag when it returns.
 */
package cn.com.garrolix.corelib.utils;

import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.Environment;

import com.blankj.utilcode.util.CloseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * @Package cn.com.garrolix.corelib.utils
 * @Description 下载链接指定的文件资源到给定的路径下
 */
public enum Utils_Download {
    INSTANCE;
    private final String TAG = getClass().getSimpleName();

    private volatile boolean isCanceled;
    private volatile HttpURLConnection urlConnection;

    /**
     * 下载链接指定的文件资源到给定的路径下
     *
     * @param url      下载链接
     * @param fileDir  文件存放的路径
     * @param fileName 文件名
     */
    public void start(String url, String fileDir, String fileName, OnDownloadListener listener) {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        int downloaded = 0;
        int contentLength = 0;
        Log.d(TAG, "\nurl = " + url + "\nfileDir = " + fileDir + "\nfileName = " + fileName);
        File file;
        try {
            URL documentUrl = new URL(url);
            URLConnection connection = documentUrl.openConnection();
            if (connection instanceof HttpURLConnection) {
                urlConnection = (HttpURLConnection) connection;
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Requests an uncompressed body so that the Content-Length matches the bytes actually
            // read and progress can reach 100.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setConnectTimeout(Constant.DOWNLOAD_TIME_OUT_IN_SECOND_DEFAULT * 1000);
            connection.connect();
            inputStream = connection.getInputStream();
            if (inputStream == null) {
                listener.onError(0, downloaded, contentLength, "input stream is null");
                return;
            }
            // This is -1 when the server sends no length; progress is then never reported, but the
            // copy still runs to the end.
            contentLength = connection.getContentLength();
            file = FileUtils.createFile(fileDir, fileName);
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[Constant.DOWNLOAD_BUFFER_SIZE_DEFAULT];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                downloaded += length;
                if (listener != null && contentLength > 0) {
                    // Computed in double, then truncated: 512 of 2048 bytes gives 25.
                    listener.onProcessChanged((int) (downloaded * 100.0 / contentLength), contentLength, downloaded);
                }
                if (isCanceled) {
                    break;
                }
            }
            // Closed here so the file is flushed before onComplete receives its path; after a
            // cancel the partial file stays on disk and no completion is reported.
            fos.close();
            if (!isCanceled && listener != null) {
                listener.onComplete(file.getAbsolutePath());
            }

        } catch (Throwable e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(0, downloaded, contentLength, e.getMessage());
            }

        } finally {
            // Reset so that a stop aimed at this download does not cancel the next start.
            isCanceled = false;
            CloseUtils.closeIOQuietly(inputStream, fos);
        }
    }

    public void stop() {
        isCanceled = true;
        if (this.urlConnection != null) {
            // Disconnecting makes a blocked read in start throw, so that download ends through its
            // catch block and onError.
            this.urlConnection.disconnect();
        }
    }

    public interface OnDownloadListener {
        void onError(int what, int cur, int total, String errorMsg);

        /**
         * Arguments run process (0 to 100), then total, then cur, the reverse of the cur and total
         * order in onError.
         */
        void onProcessChanged(int process, int total, int cur);

        void onComplete(String path);
    }

    public static final class Constant {
        /**
         * 默认下载文件时的缓冲区大小
         */
        public static final int DOWNLOAD_BUFFER_SIZE_DEFAULT = 1024;

        /**
         * 默认下载文件时的超时时间
         */
        public static final int DOWNLOAD_TIME_OUT_IN_SECOND_DEFAULT = 10;

        /**
         * 下载文件默认保存的根路径
         */
        public static final String DOWNLOAD_ROOT_PATH = Environment.getTempDirectory(CorelibApplication.getContext()).getAbsolutePath();
    }
}
