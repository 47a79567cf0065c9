/*
 * Wires the plugin's per-variant tasks through the deprecated AGP ApplicationVariant API.
 * configureTasks visits each application variant, caches it by name and passes a compact copy to
 * onVariant. The overrides below receive only that compact copy, so they look the cached variant
 * up by name to register generated resource folders or run React Native sourcemap registration.
 * The cache must therefore hold a variant before any override asks for it.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class OldVariantApiTasksConfigurator(
    private val project: Project,
    buildIdProvider: Provider<BuildIdProvider>,
    variantConfigurationBuilder: VariantConfigurationBuilder,
    config: Config,
    variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) : TasksConfigurator(
    project,
    buildIdProvider,
    variantConfigurationBuilder,
    config,
    variantConfigurationsListProperty
) {

    private val logger = Logger.newLogger(OldVariantApiTasksConfigurator::class.java)
    /**
     * Keyed by variant name; written only in configureTasks and read only through
     * getOldVariantFor, so a name that configureTasks never saw has no entry.
     */
    private val variantsForOldApi = mutableMapOf<String, ApplicationVariant>()

    /**
     * checkNotNull makes construction fail with IllegalStateException if either extension is not
     * registered on the project.
     */
    private val rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(
        project,
        checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java)),
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
    )

    @Suppress("DEPRECATION")
    override fun configureTasks() {
        (project.properties["android"] as AppExtension).applicationVariants.configureEach {
            logger.info("Configuring variant=${it.name}")
            // Stored before onVariant so that any override reached from that call can already find
            // this variant.
            variantsForOldApi[it.name] = it
            onVariant(AndroidCompactedVariantData.from(it))
        }
    }

    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    ) {
        // Wrapping the task provider keeps the folder lazy and tied to the task's output rather
        // than to a path fixed at configuration time.
        getOldVariantFor(variant).registerGeneratedResFolders(
            project.files(resourceInjectionTask.flatMap {
                it.generatedEmbraceResourcesDirectory
            })
        )
    }

    override fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File?> =
        nativeObfuscationTask.flatMap {
            it.outputs.files
                .asFileTree
                .filter { it.name == "mapping.txt" }
                .elements.map {
                    it.firstOrNull()?.asFile
                }
        }

    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        rnSourcemapGeneratorTaskRegistration.execute(getOldVariantFor(variant))
    }

    override fun configureNdkUploadTask(
        ndkUploadTask: TaskProvider<NdkUploadTask>,
        variant: AndroidCompactedVariantData
    ) {
        // Same registration as the resource injection task, built through an empty file collection
        // instead of project.files.
        getOldVariantFor(variant).registerGeneratedResFolders(
                project.objects.fileCollection().from(
                ndkUploadTask.flatMap { it.generatedEmbraceResourcesDirectory }
            )
        )
    }

    /**
     * Throws SwazzlerException when configureTasks has not yet recorded a variant with this name.
     */
    @Suppress("DEPRECATION")
    private fun getOldVariantFor(variant: AndroidCompactedVariantData) =
        variantsForOldApi[variant.name]
            ?: throw SwazzlerException("Old variant is null when trying to configure a task, for variant=${variant.name}")
}
