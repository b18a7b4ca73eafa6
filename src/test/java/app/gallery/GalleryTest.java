/*
 * Checks the gallery screen that MainActivity opens. Its grid shows one thumbnail cell per
 * unpacked picture, each sized to its column, and a tap opens the picture in seeActivity. Pictures
 * moved into a subfolder are still found. The menu item shows setting 0 and opens setting 1.
 * GridSpacingDecoration splits the spacing evenly across columns. Most tests start from
 * Screens.openGallery, so MainActivity's setup has run first.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import honkai.impact.seseren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    @Test
    public void gridShowsACellAPictureAndATapOpensIt() throws Exception {
        adminActivity gallery = Screens.openGallery();
        // The title ends with the picture count, 4 here, and the whole title is the failure
        // message.
        assertTrue(gallery.getTitle().toString(), gallery.getTitle().toString().endsWith(" (4张)"));
        RecyclerView grid = gallery.findViewById(R.id.adminRecyclerView);
        // Every picture has a child view, so all four cells are laid out at once.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
            // A width of at most 160 matches a thumbnail from .cache, as SetupTest shows
            // thumbnails are capped there.
            assertTrue(shown.getWidth() <= 160);
            assertTrue(cell.getWidth() > 0);
            // With adjustViewBounds the cell's height follows the bitmap's aspect ratio, to within
            // 1 pixel: a 160x120 bitmap in a 300-pixel-wide cell gives 300*120/160 = 225.
            assertEquals(cell.getWidth() * shown.getHeight() / (float) shown.getWidth(), cell.getHeight(), 1);
        }

        // The third cell is tapped rather than the first, so a mix-up between positions shows in
        // the path.
        View cell = grid.getChildAt(2);
        cell.performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(seeActivity.class.getName(), open.getComponent().getClassName());
        // The extra must be the path of the item at the tapped cell's adapter position, looked up
        // in the activity's own list.
        assertEquals(gallery.images.get(grid.getChildAdapterPosition(cell)).getPath(), open.getStringExtra("path"));
    }

    @Test
    public void aPackInOneFolderIsListedFromThatFolder() throws Exception {
        File pictures = new File(Screens.openGallery().getExternalFilesDir(null), ".i");
        // The list is taken before pack is created, so the new folder is not moved into itself.
        File[] files = pictures.listFiles();
        File pack = new File(pictures, "pack");
        pack.mkdir();
        for (File picture : files) {
            picture.renameTo(new File(pack, picture.getName()));
        }
        // Built without MainActivity's intent, this gallery reads the folder afresh and must find
        // the four pictures one level down.
        adminActivity gallery = Robolectric.buildActivity(adminActivity.class).setup().get();
        assertTrue(gallery.getTitle().toString(), gallery.getTitle().toString().endsWith(" (4张)"));
        assertEquals(pack, new File(gallery.images.get(0).getPath()).getParentFile());
    }

    @Test
    public void menuShowsSettingZeroAndOpensSettingOne() throws Exception {
        adminActivity gallery = Screens.openGallery();
        RoboMenu menu = new RoboMenu(gallery);
        // The activity fills a Robolectric menu, and item id 1 must carry setting 0 from
        // config.txt.
        gallery.onCreateOptionsMenu(menu);
        assertEquals("更多图片", menu.findItem(1).getTitle().toString());

        // Selecting id 1 must start a view intent for the address in setting 1.
        gallery.onOptionsItemSelected(new RoboMenuItem(1));
        Intent link = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/"), link.getData());
    }

    @Test
    public void spacingIsEvenWithAndWithoutEdges() throws Exception {
        // The grid's cells serve only for their adapter positions; each decoration below is new
        // and is not attached to the grid.
        RecyclerView grid = Screens.openGallery().findViewById(R.id.adminRecyclerView);
        // Positions 0 to 3 in 3 columns of spacing 30: a first row of three, then one cell.
        int[][] withEdges = {{30, 30, 10, 30}, {20, 30, 20, 30}, {10, 30, 30, 30}, {30, 0, 10, 30}};
        // In the rows above, columns run 0, 1, 2 with spacing 30. With edges, left = 30 - col*30/3
        // gives 30, 20, 10 and right = (col+1)*30/3 gives 10, 20, 30; the first row gets a top of
        // 30 and every row a bottom of 30. Without edges, left = col*10 gives 0, 10, 20 and right
        // = 30 - (col+1)*10 gives 20, 10, 0. Only rows after the first then get a top of 30.
        int[][] withoutEdges = {{0, 0, 20, 0}, {10, 0, 10, 0}, {20, 0, 0, 0}, {0, 30, 20, 0}};
        for (boolean includeEdge : new boolean[] {true, false}) {
            GridSpacingDecoration decoration = new GridSpacingDecoration(3, 30, includeEdge);
            for (int i = 0; i < 4; i++) {
                View cell = grid.getChildAt(i);
                Rect offsets = new Rect();
                decoration.getItemOffsets(offsets, cell, grid, null);
                // Expected rows are picked by adapter position rather than child index.
                int[] expected = (includeEdge ? withEdges : withoutEdges)[grid.getChildAdapterPosition(cell)];
                assertEquals(new Rect(expected[0], expected[1], expected[2], expected[3]), offsets);
            }
        }
    }
}
