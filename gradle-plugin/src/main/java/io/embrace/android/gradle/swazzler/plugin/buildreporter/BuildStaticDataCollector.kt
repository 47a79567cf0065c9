/*
 * Gathers build-environment facts and project settings into a BuildData value for reporting.
 * collect reads all Project-based settings immediately into a CollectedProjectPropertiesData
 * snapshot, then returns a provider whose lambda later resolves the variant list and build IDs and
 * calls buildStaticData. System properties and environment variables are read through
 * SystemWrapper only at that later point, when buildStaticData runs. Each BuildData built gets a
 * new random request ID from getMetadataRequestId.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.getEdmVersion
import io.embrace.android.gradle.swazzler.plugin.getJvmArgs
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isEdmLocalFileDependenciesEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import wellenia.BuildConfig
import java.util.UUID

object BuildStaticDataCollector {

    /**
     * Snapshot of Project-derived values, so the deferred lambda in collect works from this plain
     * data instead of the Project itself.
     */
    internal data class CollectedProjectPropertiesData(
        val gradleVersion: String,
        val buildCacheEnabled: Boolean,
        val agpBuildCacheEnabled: Boolean,
        val configurationCacheEnabled: Boolean,
        val userGradleCommand: String,
        val parallelExecutionEnabled: Boolean,
        val jvmArgs: String,
        val useAsmTransformApi: Boolean,
        val unityExternalDependencyManagerEnabled: Boolean,
        val edmLocalFileDependenciesEnabled: Boolean,
        val edmVersion: String,
    )

    fun collect(
        project: Project,
        providerFactory: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
    ): Provider<BuildData> {
        /**
         * Filled eagerly during collect, before the provider exists; the lambda below captures
         * only this object, systemWrapper and the two providers, never project.
         */
        val collectedProjectProperties = CollectedProjectPropertiesData(
            gradleVersion = getGradleVersion(project),
            buildCacheEnabled = project.isBuildCacheEnabled(),
            agpBuildCacheEnabled = project.isAgpBuildCacheEnabled(),
            configurationCacheEnabled = project.isConfigurationCacheEnabled(),
            userGradleCommand = getUserGradleCommand(project),
            parallelExecutionEnabled = project.isParallelExecutionEnabled(),
            jvmArgs = project.getJvmArgs(),
            useAsmTransformApi = project.getUseAsmTransformApi(),
            unityExternalDependencyManagerEnabled = project.isUnityExternalDependencyManagerEnabled(),
            edmLocalFileDependenciesEnabled = project.isEdmLocalFileDependenciesEnabled(),
            edmVersion = project.getEdmVersion(),
        )

        return providerFactory.provider {
            // variantConfigurations and buildIdProvider are resolved only when the returned
            // provider is queried, so values set on them after collect returns are still picked
            // up.
            buildStaticData(
                collectedProjectProperties = collectedProjectProperties,
                systemWrapper = systemWrapper,
                variantConfigurations = variantConfigurations.get(),
                buildIdsForVariants = buildIdProvider.get().getAllBuildIds(),
            )
        }
    }

    /**
     * Collects static [VariantData] for the given variants and build IDs. This is not lazy.
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): List<VariantData> =
        buildVariantStaticMetadata(
            variantConfigurations = configuredVariantConfigurations,
            buildIdsForVariants = buildIdsForVariants,
        )

    /**
     * Returns a new random UUID string on each call, so every BuildData built by buildStaticData
     * carries its own ID.
     */
    fun getMetadataRequestId(): String = UUID.randomUUID().toString()

    /**
     * Merges the eager snapshot with values read at call time: plugin and AGP versions, OS, JRE
     * and JDK versions and build environment; useNewDependencyInstaller is always reported as true
     * here.
     */
    internal fun buildStaticData(
        collectedProjectProperties: CollectedProjectPropertiesData,
        systemWrapper: SystemWrapper,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): BuildData = BuildData(
        metadataRequestId = BuildStaticDataCollector.getMetadataRequestId(),
        variantMetadata = buildVariantStaticMetadata(variantConfigurations, buildIdsForVariants),
        swazzlerVersion = BuildConfig.VERSION,
        gradleVersion = collectedProjectProperties.gradleVersion,
        agpVersion = getAgpVersion(),
        isBuildCacheEnabled = collectedProjectProperties.buildCacheEnabled,
        isAgpCacheEnabled = collectedProjectProperties.agpBuildCacheEnabled,
        isConfigCacheEnabled = collectedProjectProperties.configurationCacheEnabled,
        userGradleCommand = collectedProjectProperties.userGradleCommand,
        isGradleParallelExecutionEnabled = collectedProjectProperties.parallelExecutionEnabled,
        jvmArgs = collectedProjectProperties.jvmArgs,
        operatingSystem = BuildStaticDataCollector.getOperatingSystem(systemWrapper = systemWrapper),
        jreVersion = getJreVersion(systemWrapper = systemWrapper),
        jdkVersion = getJdkVersion(systemWrapper = systemWrapper),
        buildEnvironment = getBuildEnvironment(systemWrapper = systemWrapper),
        useNewDependencyInstaller = true,
        useASM = collectedProjectProperties.useAsmTransformApi,
        isEDMEnabled = collectedProjectProperties.unityExternalDependencyManagerEnabled,
        isEDMLocalFileDependenciesEnabled = collectedProjectProperties.edmLocalFileDependenciesEnabled,
        edmVersion = collectedProjectProperties.edmVersion,
    )

    /**
     * One VariantData per configuration, in list order; a variant whose name is not a key in
     * buildIdsForVariants gets a null buildId, e.g. variants "debug" and "release" with map
     * {"debug": "abc"} give "release" a null buildId.
     */
    private fun buildVariantStaticMetadata(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): List<VariantData> = variantConfigurations.map {
        VariantData(
            variantName = it.variantName,
            appId = it.appId,
            buildId = buildIdsForVariants[it.variantName],
            appVersion = it.variantVersion,
        )
    }

    private fun getGradleVersion(project: Project) = project.gradle.gradleVersion

    /**
     * Unity is detected if either check matches; a missing property or variable counts as no match
     * rather than failing, e.g. user.dir "/proj/Temp/gradleOut/launcher" gives true.
     */
    private fun isEnvironmentUnity(systemWrapper: SystemWrapper): Boolean {
        val userDir = systemWrapper.getProperty("user.dir")
        val bundleIdentifier = systemWrapper.getenv("__CFBundleIdentifier")

        return (userDir?.endsWith("Temp/gradleOut/launcher") ?: false) ||
            (bundleIdentifier?.equals("com.unity3d.unityhub") ?: false)
    }

    /**
     * Any non-blank LOGIN_SHELL counts as a console build; an unset, empty or whitespace-only
     * value does not.
     */
    private fun isEnvironmentConsole(systemWrapper: SystemWrapper) = !systemWrapper
        .getenv("LOGIN_SHELL")
        .isNullOrBlank()

    private fun getAgpVersion(): String = AgpVersion.CURRENT.version.toString()

    /**
     * Joins the requested task names with single spaces, e.g. ["clean", "assembleDebug"] gives
     * "clean assembleDebug"; no task names gives an empty string.
     */
    private fun getUserGradleCommand(project: Project) =
        project.gradle.startParameter.taskNames.joinToString(" ")

    /**
     * Missing parts become empty strings but both separating spaces stay, so with only os.arch
     * "x86_64" set the result is "  x86_64".
     */
    private fun getOperatingSystem(systemWrapper: SystemWrapper) =
        "${systemWrapper.getProperty("os.name") ?: ""} " +
            "${systemWrapper.getProperty("os.version") ?: ""} " +
            systemWrapper.getProperty("os.arch").orEmpty()

    private fun getJreVersion(systemWrapper: SystemWrapper) =
        systemWrapper.getProperty("java.runtime.version") ?: ""

    private fun getJdkVersion(systemWrapper: SystemWrapper) =
        systemWrapper.getProperty("java.version") ?: ""

    /**
     * Checks run in this order, so a build where idea.active is set reports the IDE platform even
     * if LOGIN_SHELL is also set, and Unity is reported only when neither IDE nor console matches.
     */
    private fun getBuildEnvironment(systemWrapper: SystemWrapper) = when {
        isEnvironmentIdea(systemWrapper) -> getIdeaPlatform(systemWrapper)
        isEnvironmentConsole(systemWrapper) -> "Console"
        isEnvironmentUnity(systemWrapper) -> "Unity"
        else -> "Unknown"
    }

    /**
     * Uses idea.paths.selector as the platform name, falling back to "Idea" when that property is
     * absent.
     */
    private fun getIdeaPlatform(systemWrapper: SystemWrapper) =
        systemWrapper.getProperty("idea.paths.selector") ?: "Idea"

    /**
     * Any non-blank idea.active property marks the build as run from the IDE.
     */
    private fun isEnvironmentIdea(systemWrapper: SystemWrapper) =
        !systemWrapper.getProperty("idea.active").isNullOrBlank()
}
