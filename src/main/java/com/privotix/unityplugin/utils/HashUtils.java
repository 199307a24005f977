/*
 * Hashing helpers that return uppercase hex strings: MD5 of a string, and MD5 or seeded 64-bit
 * xxHash of a file read in chunks. A null or empty path and every error produce "" instead of an
 * exception, so callers must treat "" as no result. Both file methods read through a
 * caller-supplied buffer and close their stream after both success and failure.
 */
package com.privotix.unityplugin.utils;

import android.util.Log;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

public final class HashUtils {
    private static final String TAG = "MobaGame-HashUtils";

    /**
     * Returns 32 uppercase hex characters, or "" if the digest cannot be computed, including on a
     * null str.
     */
    public static String MD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes differently
            // under different default charsets.
            md.update(str.getBytes());
            return toHexString(md.digest());
        } catch (Throwable throwable) {
            Log.e(TAG, "MD5, Throwable: " + throwable.toString());
        }
        return "";
    }
    
    /**
     * Returns 32 uppercase hex characters for the whole file, or "" for a null or empty path, an
     * unreadable file or a read error.
     */
    public static String FileMD5(String filePath, byte[] cache) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        String md5 = "";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A caller hashing many files can pass one buffer to avoid allocating a new one; null
            // gets a 16 KiB buffer. Any non-empty buffer works, since only the bytes read are
            // digested.
            if (cache == null)
                cache = new byte[16 * 1024];
            int len;
            while ((len = fin.read(cache)) != -1) {
                md.update(cache, 0, len);
            }
            md5 = toHexString(md.digest());
        } catch (Throwable throwable) {
            Log.e(TAG, "FileMD5, filePath: " + filePath + ", Throwable: " + throwable.toString());
        }

        // Closed after the try so the stream is released on failure too; a close error is ignored
        // and does not change the returned hash.
        if (fin != null) {
            try { fin.close(); }
            catch (Throwable throwable) {}
        }

        return md5;
    }

    /**
     * Returns 16 hex characters for the seeded 64-bit xxHash of the whole file, or "" for a null
     * or empty path or any error; a different seed gives a different hash.
     */
    public static String FileXXHash(String filePath, long seed, byte[] cache) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }

        String xxhash = "";
        FileInputStream fin = null;
        StreamingXXHash64 hasher = null;
        ByteBuffer buffer = null;
        try {
            fin = new FileInputStream(filePath);
            hasher = XXHashFactory.fastestInstance().newStreamingHash64(seed);
            if (cache == null)
                cache = new byte[16 * 1024];
            int len;
            while ((len = fin.read(cache)) != -1) {
                hasher.update(cache, 0, len);
            }
            long hash = hasher.getValue();

            buffer = ByteBuffer.allocate(8);
            // Bytes are written least significant first, so hash 0x0102030405060708 becomes
            // "0807060504030201", not the usual big-endian hex form of the long.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putLong(hash);

            xxhash = toHexString(buffer.array());
        } catch (Throwable throwable) {
            Log.e(TAG, "FileXXHash, filePath: " + filePath + ", Throwable: " + throwable.toString());
        }

        if (buffer != null) {
            try { ((Buffer) buffer).clear(); }
            catch (Throwable throwable) {}
        }
        if (fin != null) {
            try { fin.close(); }
            catch (Throwable throwable) {}
        }
        // Closed here so the hasher is released whether or not the read succeeded.
        if (hasher != null) {
            try { hasher.close(); }
            catch (Throwable throwable) {}
        }

        return xxhash;
    }

    /**
     * Two uppercase digits per byte in array order; an empty array gives "", and a null array is
     * caught and also gives "".
     */
    public static String toHexString(byte[] bytes) {
        try {
            char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                // The right shift sign-extends negative bytes, and the mask keeps only the high
                // nibble. For byte -1 (0xFF), -1 >> 4 is still -1 and & 0x0f gives 15, so the
                // output is "FF".
                sb.append(hexDigits[(bytes[i] >> 4) & 0x0f]);
                sb.append(hexDigits[bytes[i] & 0x0f]);
            }

            return sb.toString();
        } catch (Throwable throwable) {
            Log.e(TAG, "toHexString, Throwable: " + throwable.toString());
        }
        return "";

    }
}
