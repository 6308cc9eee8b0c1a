/*
 * Stand-in for java2s.image.PNGEncoder, outside code that no registry serves. It holds only what
 * SnapMaker.takeSnap calls: the image is turned into the colour mode that OptionSet.toPNGEncoder
 * picks and written through javax.imageio's PNG writer, and the stream is closed.
 */
package java2s.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGEncoder {

    /* Image type for each colour mode: 0 black and white, 1 greyscale, 2 colour */
    private static final int[] MODE_TYPES = {BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB};

    private final OutputStream out;
    private final byte mode;

    public PNGEncoder(OutputStream out, byte mode) {
        this.out = out;
        this.mode = mode;
    }

    public void encode(Image image) throws IOException {
        BufferedImage converted = new BufferedImage(image.getWidth(null), image.getHeight(null), MODE_TYPES[mode]);
        // Drawing into a grey or binary image lets Java2D map each pixel to that mode.
        converted.createGraphics().drawImage(image, 0, 0, null);
        try {
            ImageIO.write(converted, "png", out);
        } finally {
            out.close();
        }
    }
}
