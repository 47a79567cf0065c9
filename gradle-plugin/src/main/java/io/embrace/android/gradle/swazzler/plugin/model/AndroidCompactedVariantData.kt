/*
 * Flattens a variant from either the current variant API or the deprecated application variant API
 * into one serializable value with the same fields, so later code only handles this type.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.api.variant.ApplicationVariant
import com.android.build.api.variant.Variant
import java.io.Serializable

/**
 * What the plugin needs of an Android variant, taken from either variant API.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String?,
    val buildTypeName: String?,
    val isBuildTypeDebuggable: Boolean,
    val versionName: String?,
    val productFlavors: List<String?>
) : Serializable {
    /**
     * In the current API, the version name comes from the first output and only for application
     * variants, else it is null. Flavor names are the second part of each (dimension, flavor)
     * pair.
     */
    companion object {
        /**
         * The new variant API carries no debuggable flag: a build type named "debug" counts as
         * debuggable.
         */
        fun from(variant: Variant) = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName,
            buildTypeName = variant.buildType,
            isBuildTypeDebuggable = variant.buildType == "debug",
            versionName = (variant as? ApplicationVariant)?.outputs?.firstOrNull()?.versionName?.orNull,
            productFlavors = variant.productFlavors.map { it.second }
        )

        /**
         * The deprecated API takes debuggability from the build type itself, and reads the version
         * name and flavor names directly.
         */
        @Suppress("DEPRECATION")
        fun from(variant: com.android.build.gradle.api.ApplicationVariant) = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName,
            buildTypeName = variant.buildType.name,
            isBuildTypeDebuggable = variant.buildType.isDebuggable,
            versionName = variant.versionName,
            productFlavors = variant.productFlavors.map { it.name }
        )
    }
}
