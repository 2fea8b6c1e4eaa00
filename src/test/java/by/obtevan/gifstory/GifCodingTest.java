/*
 * Two round trips through the app's image code. Four two-coloured 300×300 JPEG frames are encoded
 * into a GIF by Gifflen and split back by GifDecoder, checking the progress callbacks, the frame
 * size and a sampled colour in each half. Separately, an ACV byte stream is built in memory by
 * acv(), parsed into an AcvFilter and applied to a 3×1 bitmap to check the per-channel mapping.
 * Both tests write to and read from the cache directory of the app inherited from AppTestBase.
 */
package by.obtevan.gifstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import by.obtevan.gifstory.file.FileExtensionFilter;
import by.obtevan.gifstory.gif.Gif;
import by.obtevan.gifstory.gif.GifDecoder;
import by.obtevan.gifstory.gif.Gifflen;
import by.obtevan.gifstory.gif.OnFrameProcessingListener;
import by.obtevan.gifstory.gif.filter.AcvFilter;
import by.obtevan.gifstory.gif.filter.AcvParser;

import com.danikula.android.garden.io.IoUtils;

import org.junit.Test;

/**
 * The GIF encoder (native libgifflen behind Gifflen), the decoder that splits downloaded GIFs, and the colour curves
 * of the filters (AcvParser, CubicSpline, native libbitmaputils behind AcvFilter).
 */
public class GifCodingTest extends AppTestBase {

    /** Left and right halves of each frame. */
    private static final int[][] FRAMES = {{0xcc3311, 0x3355dd}, {0x22aa44, 0xeeee66}, {0x3355dd, 0x000000}, {0xffffff, 0x884422}};

    /** Gifflen encodes the frames into a GIF that GifDecoder splits back into as many 300×300 frames alike. */
    @Test
    public void encodedGifSplitsBackIntoItsFrames() throws Exception {
        File dir = app.getCacheDir();
        List<File> frames = new ArrayList<File>();
        for (int i = 0; i < FRAMES.length; i++) {
            BufferedImage frame = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    // x below 150 takes colour 0 and the rest takes colour 1, so each frame is
                    // split down the middle into two flat halves.
                    frame.setRGB(x, y, FRAMES[i][x < 150 ? 0 : 1]);
                }
            }
            frames.add(new File(dir, i + ".jpg"));
            // JPEG is lossy, so the colours read back later are compared with a tolerance rather
            // than exactly.
            ImageIO.write(frame, "jpg", frames.get(i));
        }
        File gif = new File(dir, "animated.gif");
        Gifflen.makeAnimatedGif(frames, gif, null, null, Gifflen.LOW_COLORS_COUNT, OnFrameProcessingListener.EMPTY, IoUtils.NO_CANCELATION);

        File split = new File(dir, "split");
        // mkdir returns false if the directory already exists, so the test fails on a leftover
        // split directory rather than mixing in old frames.
        assertTrue(split.mkdir());
        final List<Integer> progress = new ArrayList<Integer>();
        // Each callback records the converted count and requires the total to be the full frame
        // count every time.
        GifDecoder.split(gif, split, 100, new OnFrameProcessingListener() {
            @Override
            public void onFrameProcessed(int convertedFramesCount, int totalFramesCount) {
                progress.add(convertedFramesCount);
                assertEquals(FRAMES.length, totalFramesCount);
            }
        });
        // Progress must arrive exactly once per frame, in order and counting from 1.
        assertEquals(Arrays.asList(1, 2, 3, 4), progress);
        for (int i = 0; i < FRAMES.length; i++) {
            BufferedImage frame = ImageIO.read(new File(split, Gif.formatFileName(i, FileExtensionFilter.Extension.JPG)));
            assertEquals(300, frame.getWidth());
            assertEquals(300, frame.getHeight());
            // (60, 240) lies in the left half and (240, 60) in the right one, both 90 pixels from
            // the boundary at x = 150, where compression blurs the colours.
            assertColour(FRAMES[i][0], frame.getRGB(60, 240));
            assertColour(FRAMES[i][1], frame.getRGB(240, 60));
        }
    }

    /**
     * A filter maps each channel along its curve: through the curve's points, along the natural spline between
     * them, at the end values beyond them; the identity curve leaves its channel as it is.
     */
    @Test
    public void filterMapsPixelsAlongItsCurves() throws Exception {
        // The arrays are flat (input, output) pairs. The expected pixels show the first curve, an
        // identity, leaving every channel alone, and the next three acting on red, green and blue.
        // Blue's points are collinear with slope 0.5, so 150 maps to 75 and 33 to 16.5, stored as
        // 16, while 255 lies beyond the last point 254 and takes its end value 127.
        AcvFilter filter = AcvParser.parseAndClose(new ByteArrayInputStream(acv(
                new int[] {0, 0, 255, 255},
                new int[] {0, 0, 128, 200, 255, 255},
                new int[] {0, 0, 255, 255},
                new int[] {0, 0, 100, 50, 200, 100, 254, 127})));
        Bitmap source = Bitmap.createBitmap(new int[] {Color.rgb(128, 77, 150), Color.rgb(64, 255, 33), Color.rgb(192, 0, 255)},
                3, 1, Bitmap.Config.ARGB_8888);
        Bitmap filtered = filter.applyToBitmap(source);
        assertEquals(Color.rgb(200, 77, 75), filtered.getPixel(0, 0));
        // the natural spline through (0, 0), (128, 200), (255, 255) gives 113.6 at 64 and 241.08 at 192
        assertEquals(Color.rgb(113, 255, 16), filtered.getPixel(1, 0));
        assertEquals(Color.rgb(241, 0, 127), filtered.getPixel(2, 0));
    }

    /** An ACV file: version, curve count, then each curve as its point count and (output, input) pairs. */
    private static byte[] acv(int[]... curves) {
        // The buffer is oversized and trimmed to what was written. ByteBuffer writes big-endian
        // shorts by default.
        ByteBuffer acv = ByteBuffer.allocate(1000);
        // The count is one more than the curves passed in, because an identity curve is always
        // appended after them.
        acv.putShort((short) 4).putShort((short) (curves.length + 1));
        for (int[] curve : curves) {
            acv.putShort((short) (curve.length / 2));
            for (int i = 0; i < curve.length; i += 2) {
                // Swaps each (input, output) pair of the argument into the file's (output, input)
                // order.
                acv.putShort((short) curve[i + 1]).putShort((short) curve[i]);
            }
        }
        // The appended curve has two points, (0, 0) and (255, 255). With the four curves given
        // above, the file holds five.
        acv.putShort((short) 2).putShort((short) 0).putShort((short) 0).putShort((short) 255).putShort((short) 255);
        return Arrays.copyOf(acv.array(), acv.position());
    }

    /**
     * Compares blue, green and red (shifts 0, 8 and 16) and ignores the alpha byte, allowing each
     * channel to differ by up to 10. For example, an expected value of cc3311 passes with c83514,
     * because the channel differences are 4, 2 and 3.
     */
    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            assertTrue(String.format("%06x is not %06x", actual & 0xffffff, expected), difference <= 10);
        }
    }
}
