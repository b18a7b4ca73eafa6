package app.gallery;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

public class LzwEncoderTest {
    /** Wraps LZW image data in the least GIF that carries it: header, grey palette, one frame. */
    static BufferedImage decodeAsGif(int w, int h, int depth, byte[] indices) throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.write("GIF89a".getBytes("US-ASCII"));
        gif.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), (byte) (0xf0 | (depth - 1)), 0, 0});
        for (int i = 0; i < 1 << depth; i++) {
            gif.write(new byte[] {(byte) i, (byte) i, (byte) i});
        }
        gif.write(new byte[] {0x2c, 0, 0, 0, 0, (byte) w, (byte) (w >> 8), (byte) h, (byte) (h >> 8), 0});
        new LzwEncoder(w, h, indices, depth).writeImageData(gif);
        gif.write(0x3b);
        return ImageIO.read(new ByteArrayInputStream(gif.toByteArray()));
    }

    @Test
    public void encodedPixelsDecodeToTheSameIndices() throws Exception {
        // A 1-bit picture takes the smallest code size GIF allows; 8-bit noise fills the code
        // table more than once, so it is cleared on the way.
        Random random = new Random(7);
        for (int depth : new int[] {1, 8}) {
            int w = 150, h = 120;
            byte[] indices = new byte[w * h];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (byte) (depth == 1 ? (i / 5 + i / w) & 1 : random.nextInt(256));
            }
            BufferedImage image = decodeAsGif(w, h, depth, indices);
            for (int i = 0; i < indices.length; i++) {
                assertEquals("pixel " + i, indices[i] & 0xff, image.getRaster().getSample(i % w, i / w, 0));
            }
        }
    }
}
