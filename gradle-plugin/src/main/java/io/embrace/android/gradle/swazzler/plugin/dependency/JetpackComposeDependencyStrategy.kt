/*
 * Ties the Embrace Compose artefact to androidx.compose.ui:ui. The companion registers the rule
 * class for that module. Gradle builds each rule instance through the @Inject constructor, passing
 * the version given in params.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Adds the Embrace Compose module to Jetpack Compose UI.
 */
class JetpackComposeDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata = EmbraceDependencyMetadata.Compose(version = embraceDependencyVersion)

    companion object Registrar : InstallDependencyStrategyRegistrar {
        // Called with the core SDK version, which becomes the Compose artefact's version.
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            component.withModule(
                "androidx.compose.ui:ui",
                JetpackComposeDependencyStrategy::class.java
            ) { it.params(dependencyVersion) }
        }
    }
}
