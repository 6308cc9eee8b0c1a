/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the old Sun JPEG codec that left the JDK with
 * Java 7 and that no registry serves. It holds only what SnapMaker.takeSnap calls; the encoding is
 * done by javax.imageio's JPEG writer.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }
}
