/*
 * Fills an extension with the project type, the Unity symbols directory and the NDK flag, all as
 * lazy providers computed from an optional variant configuration. One shared provider finds the
 * symbols directory and derives the project type from it, and two mapped providers split that
 * pair. The NDK flag prefers a value the user set and otherwise asks smart defaults, reading the
 * project type set just before it.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Compute specific variant configuration and smart defaults and set into [EmbraceExtensionInternal]
 *
 * @param variantConfigurationProvider Lazy provider of configuration for a variant
 * @param variantInfo Variant information
 * @param androidExtension Android gradle plugin extension
 * @param project The gradle project
 * @param swazzlerExtension The Embrace extension
 */
class VariantSmartConfigurationToEmbraceExtensionInternal constructor(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {
    private val logger = Logger.newLogger(VariantSmartConfigurationToEmbraceExtensionInternal::class.java)
    override fun execute(extension: EmbraceExtensionInternal) {
        // Both values are computed in one provider because the project type depends on the symbols
        // directory. The isPresent check means a missing variant configuration gives a null Unity
        // config instead of a failing get().
        val symbolsProjectTypePairProvider = project.provider {
            val unityConfig = if (variantConfigurationProvider.isPresent) {
                variantConfigurationProvider.get().unityConfig
            } else null
            // The parent project's directory is the root passed to the symbols lookup when a
            // parent exists; otherwise this project's own directory is used.
            val endProject = project.parent ?: project
            val symbolsDir = UnitySymbolFilesManager.Factory.of().getSymbolsDir(
                endProject.layout.projectDirectory,
                project.layout.projectDirectory,
                variantInfo,
                unityConfig
            )

            // Get project types as soon as it is known
            val projectType = ProjectTypeVerifier.getProjectType(symbolsDir, androidExtension, swazzlerExtension)

            Pair(symbolsDir, projectType)
        }
        // Both mappings read the same pair provider: the first element is the symbols directory
        // and the second is the project type.
        extension.projectType.set(
            GradleCompatibilityHelper.map(symbolsProjectTypePairProvider, project.providers) { it.second }
        )
        extension.unitySymbolsDir.set(
            GradleCompatibilityHelper.map(symbolsProjectTypePairProvider, project.providers) { it.first }
        )
        extension.ndkEnabled.set(
            project.provider {
                // This is true only when a configuration is present and its ndkEnabled is
                // non-null. An explicit false still counts as user-defined and is returned
                // unchanged.
                val isUserDefinedNdkEnabled =
                    variantConfigurationProvider.isPresent && variantConfigurationProvider.get()
                        .ndkEnabled != null

                if (isUserDefinedNdkEnabled) {
                    val ndkEnabled = variantConfigurationProvider.get().ndkEnabled
                    logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$ndkEnabled")
                    ndkEnabled
                } else {
                    logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                    // Calling get() on projectType forces the shared symbols provider to run at
                    // the moment ndkEnabled is resolved.
                    val automaticNdkEnabled = SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                    logger.debug("Automatic ndkEnabled=$automaticNdkEnabled")
                    automaticNdkEnabled
                }
            }
        )
    }
}
