package app.gallery;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file that the app ships in its assets out to a path, replacing what was there. A
 * failure is only logged, so the caller finds no file.
 */
public class Downloader {
    public void download(Context context, String name, String path) {
        try {
            InputStream in = context.getAssets().open(name);
            OutputStream out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
