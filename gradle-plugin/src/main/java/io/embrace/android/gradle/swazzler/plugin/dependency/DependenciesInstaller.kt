/*
 * Adds the Embrace core SDK to the implementation configuration unless injection is disabled or
 * the SDK is already declared. It then lets each strategy registrar add its component metadata
 * rule, passing it the core version that was found or added. This work runs inside
 * withDependencies, so it happens when Gradle prepares the configuration's dependencies, not when
 * the function is called.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal

import org.gradle.api.Project
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrars used when the caller passes no set of its own.
 */
val installStrategies: Set<InstallDependencyStrategyRegistrar> = setOf(
    OkHttpInstallDependencyStrategy.Registrar,
    FcmInstallDependencyStrategy.Registrar,
    JetpackComposeDependencyStrategy.Registrar
)

/**
 * Installs all the embrace dependencies into the project using the provided [installDependenciesStrategies]
 */
fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {

    val embraceExtensionInternal = extensions.getByType(EmbraceExtensionInternal::class.java)

    if (embraceExtensionInternal.disableDependencyInjection.get()) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    configurations.named("implementation")
        .configure { configuration ->
            configuration.withDependencies { nonResolvedDependencies ->
                val embraceCoreMetadata = installEmbraceCoreSdk(nonResolvedDependencies)
                // Every registrar gets the same core version, the one declared by the build or the
                // default added above.
                installDependenciesStrategies.forEach { registrar ->
                    registrar.register(dependencies.components, embraceCoreMetadata.version)
                }
            }
        }
}

/**
 * Installs the embrace core sdk dependency in the current project unless it was already installed with other version
 * @return the metadata of the installed or found core sdk
 */
internal fun Project.installEmbraceCoreSdk(
    nonResolvedDependencies: DependencySet
): EmbraceDependencyMetadata {
    val foundInstalledSdkVersion = findInstalledEmbraceSdk(nonResolvedDependencies)

    // Only a non-blank version counts as installed. A matching declaration with a null or blank
    // version falls through, and a versioned core dependency is added as well.
    if (foundInstalledSdkVersion.isNullOrBlank().not()) {
        logger.info(
            """embrace-android-sdk will not be automatically installed because it has already been added with version=$foundInstalledSdkVersion"""
        )
        logger.debug("If any other embrace dependency gets installed will use version=$foundInstalledSdkVersion")
        return EmbraceDependencyMetadata.Core(foundInstalledSdkVersion)
    }

    logger.info("Installing embrace-android-sdk dependency")

    // Default core version, used only when the build declares none.
    val embraceCoreMetadata = EmbraceDependencyMetadata.Core("6.3.1")

    nonResolvedDependencies.add(
        dependencies.create(embraceCoreMetadata.gradleShortNomenclature())
    )

    logger.info("${embraceCoreMetadata.gradleShortNomenclature()} successfully installed")
    return embraceCoreMetadata
}

/**
 * Matches on group and artifact only and takes the first match. Returns null when no dependency
 * matches or the match has no version.
 */
private fun findInstalledEmbraceSdk(dependencySet: DependencySet): String? {
    // Built without arguments only to read its group and artifact coordinates.
    val embraceCoreMetadata = EmbraceDependencyMetadata.Core()

    return dependencySet.firstOrNull {
        it.group == embraceCoreMetadata.group && it.name == embraceCoreMetadata.artefact
    }?.version
}
