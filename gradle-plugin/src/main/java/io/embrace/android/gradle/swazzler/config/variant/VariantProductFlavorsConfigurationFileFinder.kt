/*
 * Gives the parent finder one "src/" location for each product flavor of the variant, so each
 * flavor's own source folder gets searched.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

class VariantProductFlavorsConfigurationFileFinder(
    private val variantInfo: AndroidCompactedVariantData,
    projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {
    @VisibleForTesting
    override val fileLocations = initializeFileLocations()

    private fun initializeFileLocations(): Set<String> {
        // Null or empty flavor names are dropped and duplicates merge in the set, so ["free", "",
        // "free"] yields only "src/free".
        return variantInfo.productFlavors
            .filter { !it.isNullOrEmpty() }
            .map { "src/${it}" }
            .toSet()
    }
}
