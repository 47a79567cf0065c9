/*
 * A template for per-variant actions on the internal extension. execute ensures that the variant's
 * entry exists and then calls setupVariant, so subclasses can look up the entry by name without
 * failing.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory

/**
 * Adds the variant's entry to [EmbraceExtensionInternal.variants] when it is not there yet, then
 * lets the subclass fill it in [setupVariant].
 */
abstract class BaseVariantToEmbraceExtensionInternal(
    private val variantName: String,
    private val objectFactory: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        // findByName returns null instead of throwing. The check stops a second action for the
        // same variant from adding a duplicate.
        if (extension.variants.findByName(variantName) == null) {
            extension.variants.add(
                objectFactory.newInstance(EmbraceExtensionInternal.VariantExtension::class.java, variantName)
            )
        }
        setupVariant(extension)
    }

    protected abstract fun setupVariant(extension: EmbraceExtensionInternal)
}
