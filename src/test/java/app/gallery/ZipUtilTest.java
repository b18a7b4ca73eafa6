/*
 * Builds an archive with two entries that climb out of the target through ../ and ..\, an empty
 * folder and a nested file. It checks that unzip writes only the last two, creating their folders,
 * and returns false for a missing archive.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipSkipsEntriesOutsideTheFolderMakesNestedOnesAndFailsOnAMissingArchive() throws Exception {
        File zip = new File(tmp.getRoot(), "pack.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // Folder entries end in a slash and carry no data; each file entry holds its own name as
        // content, so extracted text shows which entry landed where.
        for (String name : new String[] {"../evil.txt", "..\\evil2.txt", "empty/", "a/b/c.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            if (!name.endsWith("/")) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        out.close();
        File dest = tmp.newFolder("out");

        // The destination ends with a slash; unzip still reports success although two entries were
        // skipped.
        assertTrue(ZipUtil.unzip(zip.getPath(), dest.getPath() + "/"));
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(dest, "a/b/c.txt").toPath()), "UTF-8"));
        assertTrue(new File(dest, "empty").isDirectory());
        // The escaping entries would land in the temporary root, one level above out.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());

        // A missing archive gives false rather than an exception.
        assertFalse(ZipUtil.unzip(new File(tmp.getRoot(), "missing.zip").getPath(), dest.getPath() + "/"));
    }
}
