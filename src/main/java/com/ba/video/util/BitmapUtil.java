/*
 * Encodes a bitmap's JPEG bytes as Base64 text.
 */
package com.ba.video.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
    /** The bitmap as a Base64-encoded JPEG. */
    public static String tranBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // DEFAULT wraps the text with newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
