/*
 * Points the configuration file finder at the variant's build-type source folder. For example, a
 * build type named debug yields the single location src/debug.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

class VariantBuildTypeConfigurationFileFinder(variantInfo: AndroidCompactedVariantData, projectDirectory: Directory) :
    VariantConfigurationFileFinder(projectDirectory) {
    @VisibleForTesting
    override val fileLocations: Set<String> =
        setOf("src/${variantInfo.buildTypeName}")
}
