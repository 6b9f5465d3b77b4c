/*
 * Copies an input stream into a file at the given path, 1024 bytes at a time, and closes the
 * stream when done. A null stream returns null and no file is created.
 */
package cn.com.garrolix.corelib.webservice.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {
    private FileUtil() {
    }

    public static File writeFile(String filePath, InputStream input) {
        if (input == null) {
            return null;
        }
        File file = new File(filePath);
        // The input stream is closed before the output stream.
        try (FileOutputStream fos = new FileOutputStream(file); InputStream in = input) {
            byte[] b = new byte[1024];
            int nRead;
            while ((nRead = in.read(b)) != -1) {
                fos.write(b, 0, nRead);
            }
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Exceptions are only printed, so the File is returned even when opening or copying
        // failed.
        return file;
    }
}
