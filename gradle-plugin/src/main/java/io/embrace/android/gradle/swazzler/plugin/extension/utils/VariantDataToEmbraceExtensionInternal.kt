/*
 * The copying is done by SetupVariantAction, which receives this object. Unlike variantName,
 * variantData and buildDir are left public.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * Copies the variant's Android data and its generated-resource paths into its entry.
 */
internal class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    val variantData: AndroidCompactedVariantData,
    val buildDir: DirectoryProperty,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The base execute has already added the entry, so named finds it.
        extension.variants.named(variantName).configure(SetupVariantAction(this))
    }
}
