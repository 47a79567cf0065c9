/*
 * Gives the parent finder one relative location made from the full variant name under "src/", so
 * lookup covers the folder for that exact variant.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Finds a "src/variant-name" location as a config file location.
 */
class VariantNameConfigurationFileFinder(
    private val variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {
    @VisibleForTesting
    override val fileLocations = setOf("src/${variantInfo.name}")
}
