/*
 * Points configuration lookup at the variant's flavor source folder by giving the parent finder
 * one relative location: "src/" followed by the flavor name.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

class VariantFlavorConfigurationFileFinder(
    variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {
    @VisibleForTesting
    override val fileLocations = setOf("src/${variantInfo.flavorName}")
}
