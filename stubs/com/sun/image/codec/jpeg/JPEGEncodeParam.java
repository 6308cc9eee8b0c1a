/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, part of the old Sun JPEG codec that left
 * the JDK with Java 7. It keeps the quality that JPEGImageEncoder writes with.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    float quality = 0.75f;

    /**
     * @param quality 0 (smallest file) to 1 (best image)
     * @param forceBaseline javax.imageio's writer always writes baseline JPEG, so it is kept as is
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
