/*
 * Compresses one file with Zstandard into a target directory, keeping the input's file name.
 * compress first makes sure the directory exists through createOutputDir, then streams the input
 * in 16 KiB chunks through a Zstd stream into the new file. Any IOException is logged, passed to
 * the BuildReporter held in the property, and turned into a null result.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import java.io.File
import java.io.IOException
import org.gradle.api.provider.Property

class ZstdFileCompressor(
    private val buildReporterProperty: Property<BuildReporter>
) : FileCompressor {

    private val logger = Logger.newLogger(ZstdFileCompressor::class.java)

    /**
     * Compresses the contents of a File into a File in a given output directory.
     *
     * @param inputFile The File to compress.
     * @param outputDirPath The outputDirPath directory to place the resulting compressed file.
     * @return The compressed File, or null if compression failed
     */
    override fun compress(inputFile: File, outputDirPath: String): File? {
        try {
            logger.debug("About to compress file=${inputFile.path} into=$outputDirPath")
            val outputDir: File = createOutputDir(outputDirPath)
            // The output keeps the input's name with no extension added, so an existing file of
            // that name in outputDir is replaced.
            val outputFilePath = File(outputDir, inputFile.name).path
            val outputStream = File(outputFilePath).outputStream()

            ZstdOutputStream(outputStream).use { zout ->
                inputFile.inputStream().use { inputStream ->
                    val buffer = ByteArray(16 * 1024 /* 16 KiB */)
                    var length: Int
                    while (true) {
                        length = inputStream.read(buffer)
                        // read returns -1 only at end of stream; any other count, including a
                        // partial buffer, is written as is.
                        if (length <= -1) {
                            break
                        }
                        zout.write(buffer, 0, length)
                    }
                    logger.debug("File successfully compressed into: $outputDirPath.")
                }
            }

            // Reached only after both use blocks have closed, so the compressed data has been
            // finished and flushed.
            return File(outputFilePath)
        } catch (e: IOException) {
            logger.error("File Compression Error.", e)
            // The property is read only here, so it must hold a value whenever a failure occurs.
            buildReporterProperty.get().onException(e)
            return null
        }
    }

    private fun createOutputDir(outputDirPath: String): File {
        val outputDir = File(outputDirPath)
        if (!outputDir.exists()) {
            logger.debug("Output directory with path=${outputDir.path} does not exist, will make dirs.")
            // If mkdirs fails, opening the output file throws an IOException, which compress turns
            // into null.
            outputDir.mkdirs()
        } else {
            logger.debug("Output directory with path=${outputDir.path} already exists.")
        }

        return outputDir
    }
}
