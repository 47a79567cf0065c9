/*
 * Keeps checkpoint results in an in-memory map and rewrites the whole map as JSON to
 * test_checkpoints.txt in the root project directory after every change. Both mutators are
 * synchronized, so concurrent callers update the map and write the file one at a time.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.file.Directory
import java.io.File
import java.io.FileWriter
import java.io.IOException

internal class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {

    private val outputFile = File(rootProjectDir.asFile, FILE_NAME)

    @VisibleForTesting
    val results: MutableMap<String, Any> = mutableMapOf()

    @Synchronized
    override fun setProperty(key: String, value: String) {
        results[key] = value
        writeToDisk()
    }

    @Synchronized
    override fun addPropertyItem(key: String, value: String) {
        // The value under key must be a list; if setProperty stored a String under the same key
        // earlier, this cast throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val oldItems = results.computeIfAbsent(key) { mutableListOf<String>() } as MutableList<String>
        oldItems.add(value)
        writeToDisk()
    }

    private fun writeToDisk() {
        DiskWritter.write(results, outputFile)
    }

    companion object {
        const val FILE_NAME = "test_checkpoints.txt"
    }

    object DiskWritter {
        fun write(info: Map<String, Any>, outputFile: File) {
            val json = Gson().toJson(info)
            // An IOException is logged and printed but not rethrown, so the map keeps the new
            // value and the next write retries with the full content.
            try {
                with(FileWriter(outputFile)) {
                    write(json)
                    close()
                }
            } catch (e: IOException) {
                Logger.newLogger(DiskWritter::class.java).error("Exception for file: ${outputFile.absolutePath}", e)
                e.printStackTrace()
            }
        }
    }
}
