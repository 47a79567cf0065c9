/*
 * Chooses the task configurator the plugin uses for a project. buildTaskConfigurator returns the
 * new-variant-API configurator only when the project does not look like a React Native app, AGP is
 * at least 7.0.0, and the Gradle compatibility check reports no affected version. In every other
 * case it falls back to the old-variant-API configurator. Both receive the same five constructor
 * values unchanged.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.NewVariantApiTasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi.OldVariantApiTasksConfigurator
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * The list property is only handed on to whichever configurator gets built; it is not read here.
 */
internal class TasksConfiguratorFactory(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {
    private val logger: Logger<TasksConfiguratorFactory> = Logger.newLogger(TasksConfiguratorFactory::class.java)

    fun buildTaskConfigurator(): TasksConfigurator {
        // All three conditions must hold, so any one failing selects the old API, for example a
        // React Native layout on AGP 8.
        return if (!isReactNative(project) && AgpVersion.isAtLeast(
                AgpVersion.AGP_7_0_0
            ) && !GradleCompatibilityHelper.isGradleAffectedByIssue19252()
        ) {
            logger.info("Using new variant api")
            NewVariantApiTasksConfigurator(
                project,
                buildIdProvider,
                variantConfigurationBuilder,
                config,
                variantConfigurationsListProperty
            )
        } else {
            logger.info("Using old variant api since it doesn't exist or it's unstable")
            OldVariantApiTasksConfigurator(project, buildIdProvider, variantConfigurationBuilder, config, variantConfigurationsListProperty)
        }
    }

    private fun isReactNative(project: Project): Boolean {
        // Walks two directories up from the module directory, so a module at /repo/android/app
        // resolves to /repo.
        val rootProject = project.layout.projectDirectory
            .asFile
            .parentFile
            .parentFile
            .path

        val nodeModulesFolder = File("$rootProject/node_modules")
        val reactNativeFolder = File("${nodeModulesFolder.path}/react-native")
        // Only the react-native folder counts, so a node_modules folder without it does not mark
        // the project as React Native.
        return reactNativeFolder.exists()
    }
}
