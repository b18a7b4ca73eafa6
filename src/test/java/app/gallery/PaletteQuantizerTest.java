/*
 * Feeds PaletteQuantizer 100x100 RGB pixels in which five colours repeat in runs of seven. It
 * checks that the palette has 256 entries and that findClosest maps each colour to a nearby entry.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaletteQuantizerTest {
    @Test
    public void quantizedColoursMapToPaletteEntriesCloseToThem() {
        int[][] colours = {{250, 10, 10}, {10, 200, 30}, {20, 40, 230}, {240, 240, 240}, {120, 60, 0}};
        byte[] pixels = new byte[3 * 100 * 100];
        for (int i = 0; i < pixels.length / 3; i++) {
            int[] c = colours[(i / 7) % colours.length];
            for (int k = 0; k < 3; k++) {
                pixels[3 * i + k] = (byte) c[k];
            }
        }
        PaletteQuantizer quantizer = new PaletteQuantizer(pixels, pixels.length, 10);
        byte[] map = quantizer.quantize();
        // 256 entries of three bytes each.
        assertEquals(768, map.length);
        for (int[] c : colours) {
            int index = quantizer.findClosest(c[0], c[1], c[2]);
            int distance = 0;
            for (int k = 0; k < 3; k++) {
                // Sums the absolute differences over the three channels; a total of at most 12
                // allows a little rounding per channel.
                distance += Math.abs((map[3 * index + k] & 0xff) - c[k]);
            }
            assertTrue(distance + " from entry " + index, distance <= 12);
        }
    }
}
