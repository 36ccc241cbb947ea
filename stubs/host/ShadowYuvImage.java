/*
 * Stand-in for a missing piece of the host: Robolectric implements no YuvImage.compressToJpeg (it
 * returns false and writes nothing). This shadow turns the NV21 frame's region into RGB and writes
 * a real JPEG at the quality given, with the JDK's javax.imageio. It is registered in
 * src/test/resources/robolectric.properties.
 */
package host;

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
 * Builds the whole RGB copy of the rectangle first, then hands it to one JPEG writer that is
 * disposed of however the write ends.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Unlike Android, which throws IllegalArgumentException for a rectangle outside the image
        // or a quality outside 0 to 100, this stub checks neither and reads every format as NV21.
        byte[] yuv = realImage.getYuvData();
        int width = realImage.getWidth();
        int frameSize = width * realImage.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(),
                BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                // NV21: a full Y plane, then V and U interleaved for each 2x2 block.
                int chroma = frameSize + (y / 2) * width + (x & ~1);
                double lum = yuv[y * width + x] & 0xff;
                double v = (yuv[chroma] & 0xff) - 128;
                double u = (yuv[chroma + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                rgb.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
