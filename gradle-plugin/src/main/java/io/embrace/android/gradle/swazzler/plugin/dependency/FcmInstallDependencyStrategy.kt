/*
 * Ties the Embrace FCM artefact to firebase-messaging. The companion registers the rule class for
 * that module. Gradle builds each rule instance through the @Inject constructor, passing the
 * version given in params.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Adds the Embrace FCM module to Firebase Cloud Messaging.
 */
class FcmInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata = EmbraceDependencyMetadata.Fcm(version = embraceDependencyVersion)

    companion object Registrar : InstallDependencyStrategyRegistrar {
        // Called with the core SDK version, which becomes the FCM artefact's version.
        override fun register(component: ComponentMetadataHandler, dependencyVersion: String) {
            component.withModule(
                "com.google.firebase:firebase-messaging",
                FcmInstallDependencyStrategy::class.java
            ) { it.params(dependencyVersion) }
        }
    }
}
