package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Transforms a [VariantConfiguration] to a [EmbraceExtensionInternal].
 *
 * @param variantName The variant name
 * @param variantConfigurationProvider A provider of [VariantConfiguration].
 * This is going to be used to setup the [EmbraceExtensionInternal] object.
 * @param objectFactory Factory used to creating new objects in gradle
 * @param providerFactory Factory used to creating new providers in gradle
 */
class VariantConfigurationToEmbraceExtensionInternal constructor(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    /**
     * Every value is mapped from the configuration provider, so the configuration is read only
     * when these properties are queried.
     */
    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // apiToken is set on the shared extension, not the variant entry, so each call replaces
        // the provider an earlier call set.
        extension.apiToken.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.apiToken }
        )
        // named() requires this variant to be registered in extension.variants already.
        extension.variants.named(variantName).configure {
            it.appId.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { config -> config.appId }
            )
            it.sdkConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { config -> config.sdkConfig }
            )
            it.unityConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { config -> config.unityConfig }
            )
        }
    }
}
