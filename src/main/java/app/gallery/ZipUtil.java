/*
 * Extracts a zip archive into a directory. unzip walks every entry and skips any entry whose
 * resolved path would fall outside the target directory. It creates folders for directory entries
 * and streams file entries through a shared 1024-byte buffer into files placed by resolveFile. On
 * each error path, closeQuietly releases whatever is still open, and unzip returns false at the
 * first failure to open, read or write.
 */
package app.gallery;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    /**
     * Files extracted before a failure stay on disk, because nothing is cleaned up when false is
     * returned.
     */
    public static boolean unzip(String zipFilePath, String destDir) {
        boolean result = true;
        ZipFile zipFile = null;
        try {
            //获取压缩文件
            zipFile = new ZipFile(zipFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //遍历
        Enumeration enu = zipFile.entries();
        byte[] buffer = new byte[1024];
        while (enu.hasMoreElements()) {
            //实例化一个Zip压缩文件的ZipEntry对象
            ZipEntry entry = (ZipEntry) enu.nextElement();
            // Entries that resolve outside destDir are skipped silently rather than failing the
            // extraction; for example, destDir /d with entry ../x resolves to /x and is dropped.
            if (!isInsideDir(destDir, entry.getName())) {
                continue;
            }
            if ((entry.isDirectory())) {
                //Zip压缩文件的ZipEntry对象是目录
                String path = destDir + entry.getName();
                //创建目录
                path.trim();
                File file = new File(path);
                // mkdir creates only the last level; file entries create their own parent folders
                // through resolveFile.
                file.mkdir();
            } else {
                //ZipEntry是文件
                //创建文件
                File file = resolveFile(destDir, entry.getName());

                //文件输出流用于写内容
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream(file));
                } catch (FileNotFoundException e) {
                    // 出错时关闭压缩文件后返回
                    closeQuietly(zipFile);
                    // The archive is closed before returning so its handle is not left open; no
                    // output stream exists yet at this point.
                    return false;
                }
                //压缩文件中获取流，读取输入流到文件中
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(zipFile.getInputStream(entry));
                } catch (IOException e) {
                    closeQuietly(os, zipFile);
                    return false;
                }
                int len;
                try {
                    // Each read returns at most 1024 bytes, and only the len bytes actually read
                    // are written, so the last partial chunk is not padded.
                    while ((len = bis.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    //关闭输入流，继续取下一个元素
                    bis.close();
                    os.close();
                    result = true;
                } catch (IOException e) {
                    closeQuietly(bis, os, zipFile);
                    return false;
                }
            }
        }
        try {
            // A failed close turns an otherwise complete extraction into a false result.
            zipFile.close();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }
    /**
     * Closes each stream or archive that is set, for error paths that leave them open; a failure to
     * close is ignored, as the caller already reports its own result.
     */
    static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
            }
        }
    }
    private static boolean isInsideDir(String destDir, String name) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the comparison, and
            // backslashes are treated as separators, just as resolveFile treats them.
            String base = new File(destDir).getCanonicalPath();
            String target = new File(destDir, name.replace("\\", "/")).getCanonicalPath();
            // The separator is appended so that a sibling such as /data/out2 does not pass as
            // being inside /data/out.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so its entry is skipped.
            return false;
        }
    }
    //创建文件
    public static File resolveFile(String destDir, String entryName) {
        // Every part of the name except the last becomes a nested folder under destDir, created
        // when missing. For example, destDir /d and entry a\b\c.png give the folder /d/a/b and the
        // file /d/a/b/c.png.
        entryName = entryName.replace("\\", "/");
        String[] strs = entryName.split("/");
        File f = new File(destDir);

        File target = f;
        if (strs.length > 1) {
            for (int i = 0; i < strs.length - 1; i++) {
                String str = strs[i];
                f = new File(f, str);
            }
            if (!f.exists()) {
                f.mkdirs();
            }
            String fileName = strs[strs.length - 1];
            target = new File(f, fileName);
        } else {
            // A name with no separator places the file directly in destDir.
            target = new File(f, entryName);
        }
        return target;
    }
}
