/*
 * Streams the body of a URL into a named file under a directory, reporting the size, progress and
 * completion to an optional listener. Set the listener, and the URL for the two-argument form,
 * before calling download2SD. cancel() may come from another thread and is checked after each
 * chunk is written.
 */
package cn.com.garrolix.corelib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadUtils {
    /**
     * Volatile so that a cancel from another thread reaches the read loop. Nothing resets it, so
     * after one cancel every later download on this instance stops after its first chunk.
     */
    private volatile boolean mCanceled;
    private DownloadListener mListener;
    private String mUrl;

    public void download2SD(String path, String fileName) throws IOException {
        // Relies on setUrl having been called first.
        this.download2SD(this.mUrl, path, fileName);
    }

    public void download2SD(String url, String path, String fileName) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(5000);
        conn.connect();
        InputStream inputStream = conn.getInputStream();
        if (inputStream == null) {
            throw new RuntimeException("InputStream is null");
        } else {
            // This is -1 when the server sends no length. The listener still receives it, but
            // progress updates are skipped because the loop requires fileSize > 0.
            int fileSize = conn.getContentLength();
            if (this.mListener != null) {
                this.mListener.onGetFileSize(fileSize);
            }

            File storageDirectory = new File(path);
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }

            File outputFile = new File(storageDirectory, fileName);
            FileOutputStream fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int downloadedSize = 0;

            // 读取直到结束或被取消
            try {
                // A do-while, so one chunk is read and written even if cancel came before the loop
                // began.
                do {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    fos.write(buffer, 0, bytesRead);
                    downloadedSize += bytesRead;
                    if (this.mListener != null && fileSize > 0) {
                        // The percentage is worked out in double to avoid int overflow and
                        // truncation: 512 of 2048 bytes gives 25.
                        this.mListener.onDownloadSizeChanged(downloadedSize, (int) (downloadedSize * 100.0 / fileSize));
                    }
                } while (!this.mCanceled);
            } finally {
                // Runs whether or not a read or write threw, so both streams are released.
                inputStream.close();
                fos.close();
            }
            // A cancelled download skips completion and leaves the partial file on disk.
            if (!this.mCanceled && this.mListener != null) {
                this.mListener.onDownloadCompleted();
            }
        }
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void cancel() {
        this.mCanceled = true;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.mListener = listener;
    }

    public interface DownloadListener {
        void onGetFileSize(int downloadSize);

        void onDownloadSizeChanged(int downloadedSize, int progress);

        void onDownloadCompleted();
    }
}
