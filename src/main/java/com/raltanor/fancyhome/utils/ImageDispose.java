/*
 * Turns a bitmap into PNG-encoded bytes.
 */
package com.raltanor.fancyhome.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageDispose {

    /**
     * The bitmap encoded as PNG.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }
}
