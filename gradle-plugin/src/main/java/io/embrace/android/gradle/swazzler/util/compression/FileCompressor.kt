package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

/**
 * Compresses a file into a directory.
 */
interface FileCompressor {
    /**
     * @return the compressed file, or null if compression failed
     */
    fun compress(inputFile: File, outputDirPath: String): File?
}
