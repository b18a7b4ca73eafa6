/*
 * Checks MainActivity's first-run setup and its thumbnail writer. The first launch unpacks four
 * pictures into .i and removes the archive. It then writes a JPEG thumbnail of each into .cache,
 * sets a preference, starts adminActivity and finishes. A later launch opens the gallery without
 * recreating a deleted thumbnail.
 */
package app.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupTest {
    /**
     * Reads only the header, so size and type are known without decoding pixels; outWidth and
     * outHeight stay -1 when the file cannot be decoded.
     */
    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void firstLaunchUnpacksAndMakesThumbnailsALaterOneRebuildsNothing() throws Exception {
        // Only create runs, and back is pressed at once: while setup works in the background the
        // activity must not finish.
        Activity first = Robolectric.buildActivity(MainActivity.class).create().get();
        first.onBackPressed();
        assertFalse(first.isFinishing());
        Intent gallery = Screens.awaitStarted(first);
        assertEquals(adminActivity.class.getName(), gallery.getComponent().getClassName());
        // It finishes only once it has started the gallery.
        assertTrue(first.isFinishing());

        File root = first.getExternalFilesDir(null);
        String[] pictures = new File(root, ".i").list();
        Arrays.sort(pictures);
        // Sorted first, because File.list returns names in no set order.
        assertArrayEquals(new String[] {"berry.png", "dusk.jpg", "leaf.jpg", "sun.png"}, pictures);
        assertFalse(new File(root, "image.zip").exists());
        for (String name : pictures) {
            BitmapFactory.Options picture = bounds(new File(root, ".i/" + name));
            BitmapFactory.Options thumbnail = bounds(new File(root, ".cache/" + name + ".cache"));
            assertEquals("image/jpeg", thumbnail.outMimeType);
            // Thumbnails are at most 160 wide and never enlarged: a 400x300 picture gets 160 and
            // 300*160/400 = 120 rows, give or take 1, while a 100-wide one keeps 100.
            assertEquals(name, Math.min(160, picture.outWidth), thumbnail.outWidth);
            assertEquals(name, picture.outHeight * thumbnail.outWidth / picture.outWidth, thumbnail.outHeight, 1);
        }
        // The key must hold 1 after the first run; the default of -1 would show it missing.
        assertEquals(1, first.getSharedPreferences("yyc", 0).getInt("logini", -1));

        // One thumbnail is deleted, so a later launch that rebuilt the cache would bring it back.
        File thumbnail = new File(root, ".cache/sun.png.cache");
        thumbnail.delete();
        Activity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(adminActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        // The deleted thumbnail stays missing and the four pictures remain, so the second launch
        // redid no setup.
        assertFalse(thumbnail.exists());
        assertEquals(4, new File(root, ".i").list().length);
    }

    @Test
    public void savingAThumbnailLeavesItClosed() throws Exception {
        File thumbnail = File.createTempFile("picture", ".cache");
        // The activity is only constructed, not created, because the method is called directly; a
        // 200x100 bitmap must come out 100 high.
        Robolectric.buildActivity(MainActivity.class).get().saveBitmapAsJpeg(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), thumbnail.getPath());
        // The file must be closed when the method returns, checked against the process's open
        // descriptors.
        assertFalse(Screens.isOpen(thumbnail));
        assertEquals(100, bounds(thumbnail).outHeight);
    }
}
