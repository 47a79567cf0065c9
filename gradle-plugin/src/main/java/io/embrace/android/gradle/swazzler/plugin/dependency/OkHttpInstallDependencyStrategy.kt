/*
 * Component metadata rule for the OkHttp module, carrying the Embrace version it was created with.
 * Gradle instantiates the class through its @Inject constructor, and params supplies that version
 * string.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

class OkHttpInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata = EmbraceDependencyMetadata.OkHttp(
        version = embraceDependencyVersion
    )

    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(
            component: ComponentMetadataHandler,
            dependencyVersion: String
        ) {
            // Applies the rule only to com.squareup.okhttp3:okhttp, whatever version is resolved.
            component.withModule(
                "com.squareup.okhttp3:okhttp",
                OkHttpInstallDependencyStrategy::class.java
            ) { it.params(dependencyVersion) }
        }
    }

    override fun isDependencySupported(version: String): Boolean {
        // Uses matches(), so the whole version string has to fit the unsupported pattern for it to
        // be rejected.
        return !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches()
    }
}
