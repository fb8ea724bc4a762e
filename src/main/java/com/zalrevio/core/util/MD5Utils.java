/*
 * Streams a file through MD5 in 8 KB chunks and returns the digest as hex; any failure, a missing
 * file included, is logged with Timber and gives null.
 */
package com.zalrevio.core.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import timber.log.Timber;

public class MD5Utils {

    /**
     * The file's MD5 as 32 lower-case hex digits; null when it cannot be read.
     */
    public static String calculateHexStringMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // b & 0xff gives 0 to 255, and %02x pads to two digits: 5 gives 05, and the byte
                // -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }
}
