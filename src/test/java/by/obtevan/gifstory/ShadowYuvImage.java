/*
 * Makes YuvImage.compressToJpeg work in JVM tests. It reads the real object's NV21 bytes, converts
 * each pixel inside the rectangle to RGB, and draws it into a BufferedImage the size of the
 * rectangle. It then encodes that image with the JDK's ImageIO JPEG writer into the caller's
 * stream, scaling the given quality to ImageIO's range.
 */
package by.obtevan.gifstory;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's graphics leave YuvImage's native JPEG encoder empty; this shadow stands in for the device's
 * encoder: it turns the NV21 camera preview inside the rectangle into a JPEG (full-range YCbCr to RGB, as JPEG does).
 * Registered in robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = realImage.getYuvData();
        int width = realImage.getWidth();
        // In NV21 the full Y plane comes first, width*height bytes, so the interleaved chroma
        // plane starts at this offset.
        int chromaStart = width * realImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                // Each chroma row holds one V,U pair for every 2x2 block of pixels, so the row is
                // y/2 and the column is x rounded down to even. For example, width 4 and height 2
                // give chromaStart 8, and pixel (3,1) reads its pair at 8 + 0*4 + 2 = 10.
                int chroma = chromaStart + y / 2 * width + (x & ~1);
                // NV21 stores V before U; both are centered on 128 so they become signed offsets.
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402 * v);
                int green = clamp(luma - 0.344136 * u - 0.714136 * v);
                int blue = clamp(luma + 1.772 * u);
                // Packs the channels as 0xRRGGBB and writes them at coordinates relative to the
                // rectangle's top-left corner.
                image.setRGB(x - rectangle.left, y - rectangle.top, red << 16 | green << 8 | blue);
            }
        }
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // ImageWriteParam accepts a compression quality only in explicit mode; the 0..100
            // quality becomes 0.0..1.0, so 80 becomes 0.8.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            ImageOutputStream output = ImageIO.createImageOutputStream(stream);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            // Flushing pushes the encoded bytes into the caller's stream; that stream is left open
            // for the caller.
            output.flush();
            writer.dispose();
            return true;
        } catch (IOException e) {
            // A write failure is reported as false rather than thrown.
            return false;
        }
    }

    private static int clamp(double value) {
        // Rounds first, then limits the value to a byte channel. For example, luma 250 with v 20
        // gives 250 + 28.04 = 278.04, which becomes 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
