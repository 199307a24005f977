/*
 * Checks HashUtils' MD5 of a string and of a file, and its xxHash64 of a file, against fixed hex
 * values. A missing file or an empty path gives an empty string rather than an exception.
 */
package com.privotix.unityplugin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HashUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashesStringsAndFiles() throws Exception {
        // RFC 1321 and the xxHash64 reference vectors (seed 0), the 64-bit value written low byte first
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtils.MD5("abc"));
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // With a two-byte array supplied, the MD5 of the file holding "abc" must equal the MD5 of
        // the string "abc".
        assertEquals("900150983CD24FB0D6963F7D28E17F72", HashUtils.FileMD5(file.getPath(), new byte[2]));
        assertEquals("990977ADF52CBC44", HashUtils.FileXXHash(file.getPath(), 0, null));
        File empty = folder.newFile("empty.bin");
        // An empty file still hashes to a fixed value; only a missing file gives the empty string.
        assertEquals("99E9D85137DB46EF", HashUtils.FileXXHash(empty.getPath(), 0, null));
    }

    @Test
    public void missingFilesGiveEmptyHashes() {
        assertEquals("", HashUtils.FileMD5(new File(folder.getRoot(), "absent").getPath(), null));
        // An empty path is treated like a missing file.
        assertEquals("", HashUtils.FileXXHash("", 0, null));
    }
}
