/*
 * Builds a lazily evaluated variant configuration through a provider that a subclass supplies, and
 * stops with an error when that provider has no value. Subclasses implement only buildProvider,
 * and callers use buildVariantConfiguration.
 */
package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.provider.Provider

abstract class VariantConfigurationBuilder {
    private val logger = Logger.newLogger(VariantConfigurationBuilder::class.java)

    /**
     * The returned provider may be empty; buildVariantConfiguration treats that as an error.
     */
    protected abstract fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfiguration>

    fun buildVariantConfiguration(variant: AndroidCompactedVariantData): Provider<VariantConfiguration> {
        logger.debug("About to build VariantConfiguration")

        val provider = buildProvider(variant)

        // An absent provider is logged and turned into a SwazzlerException, so any provider
        // returned below has a value when checked.
        if (!provider.isPresent) {

            val message = "Unable to build VariantConfiguration for variant=${variant.name}"
            logger.error(message)
            throw SwazzlerException(message)
        }

        logger.debug("VariantConfiguration successfully built for variant=${variant.name}")

        return provider
    }
}
