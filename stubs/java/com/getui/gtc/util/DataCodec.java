// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: encodes upload data as text (GZIP, then Base64).
package com.getui.gtc.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class DataCodec {

    /** GZIP-compresses the data and returns it Base64-encoded (ASCII), as callers turn it into a String. */
    public static byte[] encode(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            gzip.close();
        }
        return Base64.encode(out.toByteArray(), Base64.NO_WRAP);
    }
}
