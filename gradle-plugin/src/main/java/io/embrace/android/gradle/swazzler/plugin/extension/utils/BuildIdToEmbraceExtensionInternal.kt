/*
 * Links a variant's buildId property to the shared build-id service. The provider comes from
 * GradleCompatibilityHelper.map, whose lambda asks the service for this variant's id. Because the
 * service creates an id on the first request for a variant, every request for the same variant
 * gets the same id.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Sets the variant's build id from the build-wide [BuildIdProvider].
 */
class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // The base execute has already added the entry, so named finds it.
        extension.variants.named(variantName).configure {
            it.buildId.set(
                GradleCompatibilityHelper.map(buildIdProvider, providerFactory) { provider ->
                    provider.getBuildIdFor(variantName)
                }
            )
        }
    }
}
