package io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ResValue
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.model.ResValueKeyCompatibility
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.extractPropertiesFromBuildInfoFile
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal class NewVariantApiTasksConfigurator(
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

    private val logger: Logger<NewVariantApiTasksConfigurator> = Logger.newLogger(NewVariantApiTasksConfigurator::class.java)
    /**
     * Shared between the onVariants callback, which writes it, and getNewVariantFor, which reads
     * it; a second variant with the same name replaces the first.
     */
    private val variantsForNewApi = mutableMapOf<String, Variant>()

    override fun configureTasks() {
        // androidComponents is called inside GradleCompatibilityHelper's scope, and onVariants
        // invokes the lambda once per variant.
        GradleCompatibilityHelper.run { project.androidComponents() }.onVariants { variant ->
            logger.info("Configuring variant=${variant.name}")
            // Stored before onVariant so that getNewVariantFor can find this variant by name when
            // any hook reached from onVariant runs.
            variantsForNewApi[variant.name] = variant
            this.onVariant(AndroidCompactedVariantData.from(variant))
        }
    }

    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>,
    ) {
        // The path is relative to the task's generated resources directory, so build_info.xml must
        // sit under its values folder.
        addResources(resourceInjectionTask, variant, "values/build_info.xml")
    }

    override fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File?> {
        // Stays lazy: the mapping artifact is resolved to a File only when the returned provider
        // is queried.
        return getNewVariantFor(variant).artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE).map { it.asFile }
    }

    override fun configureNdkUploadTask(ndkUploadTask: TaskProvider<NdkUploadTask>, variant: AndroidCompactedVariantData) {
        // Same mechanism as resource injection, but reading ndk_symbols.xml from the NDK upload
        // task's generated directory.
        addResources(ndkUploadTask, variant, "values/ndk_symbols.xml")
    }

    /**
     * The task behind from must implement ResourcesGenerator, or the cast fails when the provider
     * is evaluated. For example, a generated directory D and suffix values/ndk_symbols.xml give
     * the file D/values/ndk_symbols.xml.
     */
    private fun addResources(
        from: TaskProvider<out GradleTask>,
        variant: AndroidCompactedVariantData,
        resourcesFileSuffix: String
    ) {
        // resValues receives a provider, so the file is read only when resValues is queried, not
        // while this method runs.
        getNewVariantFor(variant).resValues.putAll(
            from.flatMap { task ->
                (task as ResourcesGenerator).generatedEmbraceResourcesDirectory
            }.map { dir ->
                dir.file(resourcesFileSuffix)
            }.map { embraceResources ->
                val embraceResourcesFile = embraceResources.asFile

                // A missing file yields an empty map, so nothing is added and the build does not
                // fail.
                if (!embraceResourcesFile.exists()) {
                    logger.debug("Resources file at path=${embraceResourcesFile.path} does not exist. This is expected. We won't add resources.")
                    // return@map leaves only this lambda, so the provider yields the empty map
                    // instead of ending addResources.
                    return@map emptyMap<ResValue.Key, ResValue>()
                }

                // Each property becomes a string resource. For example, key "a" with value "1"
                // becomes string a = "1". For a repeated key, associate keeps the last value.
                embraceResources
                    .asFile
                    .extractPropertiesFromBuildInfoFile()
                    .map { (key, value) -> ResValueKeyCompatibility("string", key) to ResValue(value) }
                    .associate { it }
            }
        )
    }

    /**
     * This throws SwazzlerException for any variant name not yet recorded by the onVariants
     * callback in configureTasks.
     */
    private fun getNewVariantFor(variant: AndroidCompactedVariantData): Variant {
        val newVariant = variantsForNewApi[variant.name]
        if (newVariant == null) {
            throw SwazzlerException("New variant is null when trying to configure a task, for variant=${variant.name}")
        }
        return newVariant
    }

    /**
     * React Native sourcemap generation gets no task configuration from this configurator.
     */
    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        // no-op
    }
}
