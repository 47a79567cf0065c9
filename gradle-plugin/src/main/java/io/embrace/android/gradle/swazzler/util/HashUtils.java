/*
 * A stateless helper hashing text with CRC32. The result is an unsigned 32-bit value held in a
 * long, from 0 to 2^32 - 1.
 */
package io.embrace.android.gradle.swazzler.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Hashing helpers of the legacy swazzler.
 */
@Deprecated
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * The CRC32 of the UTF-8 bytes of the text, e.g. the id the swazzler gives a class name.
     */
    public static long generateCrc32Hash(String text) {
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes(StandardCharsets.UTF_8));
        return crc32.getValue();
    }
}
