/*
 * Checks seeActivity as opened from the gallery's first cell. It runs full screen and shows the
 * picture at its own size. see1 copies the file into a folder under DCIM and names the copy's path
 * in a toast. see2 offers the file through a share chooser, or shows a toast when no app can take
 * it.
 */
package app.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    seeActivity openFirstPicture() throws Exception {
        adminActivity gallery = Screens.openGallery();
        gallery.recyclerView.getChildAt(0).performClick();
        // The viewer is built from the intent the tap started, so it receives the path extra.
        return Robolectric.buildActivity(seeActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
    }

    @Test
    public void viewerShowsThePictureFullScreen() throws Exception {
        seeActivity viewer = openFirstPicture();
        // Masking the window flags tests only the full-screen bit.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bitmap shown = ((BitmapDrawable) viewer.photoView.getDrawable()).getBitmap();
        Bitmap picture = BitmapFactory.decodeFile(viewer.imagePath);
        // Matching a fresh decode of the path shows the viewer decodes the picture itself, not its
        // 160-wide thumbnail.
        assertEquals(picture.getWidth(), shown.getWidth());
        assertEquals(picture.getHeight(), shown.getHeight());
    }

    @Test
    public void saveCopiesIntoDcimAndSaysWhere() throws Exception {
        seeActivity viewer = openFirstPicture();
        // Called directly with no view, as the method does not need one here.
        viewer.see1(null);
        // The copy keeps the picture's file name inside a subfolder of DCIM on external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/图库/" + new File(viewer.imagePath).getName());
        // Byte-for-byte equal, so the picture is copied rather than re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(viewer.imagePath).toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("已保存到" + copy.getPath(), ShadowToast.getTextOfLatestToast());
        // The copy's stream must be closed once see1 returns.
        assertFalse(Screens.isOpen(copy));
    }

    @Test
    public void shareOffersTheFileAndSaysSoWhereNothingCanTakeIt() throws Exception {
        seeActivity viewer = openFirstPicture();
        viewer.see2(null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享图片", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, which carries the file's URI as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(new File(viewer.imagePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // From here startActivity fails for any intent that no registered activity handles, as on
        // a device with no app to share to.
        shadowOf(viewer.getApplication()).checkActivities(true);
        viewer.see2(null);
        // The second share must turn that failure into a toast.
        assertEquals("找不到可以发送图片的应用", ShadowToast.getTextOfLatestToast());
    }
}
