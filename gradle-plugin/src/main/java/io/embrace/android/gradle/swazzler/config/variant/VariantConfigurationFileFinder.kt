/*
 * Base for the config file lookups. Each subclass lists folders relative to the project directory,
 * and find checks them for a regular file of the given name.
 */
package io.embrace.android.gradle.swazzler.config.variant

import java.io.File
import org.gradle.api.file.Directory

/**
 * Looks for a configuration file in the locations a subclass names, relative to the project
 * directory, in their order.
 */
abstract class VariantConfigurationFileFinder(private val projectDirectory: Directory) {

    /**
     * The set's iteration order is the search order.
     */
    abstract val fileLocations: Set<String>

    /**
     * The first existing file with that name, or null when no location holds one.
     */
    fun find(fileName: String): File? =
        fileLocations.map { projectDirectory.dir(it).file(fileName).asFile }.firstOrNull { it.isFile }
}
