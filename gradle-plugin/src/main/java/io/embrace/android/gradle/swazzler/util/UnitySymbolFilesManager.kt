/*
 * Each call with a found archive unzips it again over the variant's output directory: files of the
 * same name are overwritten, and files already there are kept. When the archive is missing, a
 * warning is logged and the exported directory is tried next. Instances come only from
 * Factory.of().
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.file.Directory

/**
 * Finds the IL2CPP symbols of a Unity project: the archive named in the Unity config, found in the
 * root project directory or the one above it, is extracted into the build directory; otherwise a
 * Unity export holds them in unityLibrary/symbols.
 */
class UnitySymbolFilesManager private constructor() {

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    /**
     * @return the directory holding <abi>/<library> symbol files, or null when there is none
     */
    fun getSymbolsDir(
        rootProjectDir: Directory,
        projectDir: Directory,
        variant: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): Directory? {
        // A null config or a null archive name skips straight to the exported directory.
        val archiveName = unityConfig?.symbolsArchiveName
        if (archiveName != null) {
            val root = rootProjectDir.asFile
            // The root directory is checked before its parent. listOfNotNull drops the parent when
            // the root has none, as at a file system root.
            val archive = listOfNotNull(root, root.parentFile).map { File(it, archiveName) }.firstOrNull { it.isFile }
            if (archive != null) {
                // The path includes the variant name, so each variant extracts into its own
                // directory.
                val outputDir = projectDir.dir("build/embrace/unity/${variant.name}/symbols")
                extract(archive, outputDir.asFile)
                return outputDir
            }
            logger.warn("Unity symbols archive $archiveName not found in $root or its parent directory")
        }
        val exportedSymbols = rootProjectDir.dir(EXPORTED_SYMBOLS_PATH)
        // Returned only when it exists as a directory, so null means neither source gave symbols.
        return if (exportedSymbols.asFile.isDirectory) exportedSymbols else null
    }

    private fun extract(archive: File, outputDir: File) {
        logger.debug("Extracting ${archive.path} into ${outputDir.path}")
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                val target = File(outputDir, entry.name)
                // Rejects an entry whose canonical path does not lie inside outputDir, such as
                // "../x". The throw aborts the extraction, and files already written stay on disk.
                if (!target.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
                    throw IllegalArgumentException("Entry ${entry.name} lies outside ${outputDir.path}")
                }
                // Parents are created here because directory entries were filtered out above.
                target.parentFile.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }

    companion object Factory {
        private const val EXPORTED_SYMBOLS_PATH = "unityLibrary/symbols"

        fun of() = UnitySymbolFilesManager()
    }
}
