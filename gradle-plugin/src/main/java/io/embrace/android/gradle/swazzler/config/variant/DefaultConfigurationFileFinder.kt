/*
 * Points the configuration file finder at the main source set only, giving src/main as its single
 * file location.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory

class DefaultConfigurationFileFinder(projectDirectory: Directory) : VariantConfigurationFileFinder(projectDirectory) {
    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/main")
}
