/*
 * For each Android application variant, this wires a React Native sourcemap task into the build by
 * making it a dependency of the variant's copy<Variant>BundledJs task. execute only installs a
 * watcher that reacts when that copy task appears. The watcher adds a lazy dependency that Gradle
 * resolves later. At that point the disable flag and the presence of package<Variant> decide
 * whether the generator task is registered at all. Its inputs come from the Embrace extensions and
 * the project's "react" extra property, and input files become absent providers when they do not
 * exist on disk.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import java.util.concurrent.Callable

import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Gradle runs this once per application variant, and it shares the project and both extensions
 * across all variants.
 */
class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) :
    Action<ApplicationVariant> {

    private val logger: Logger<EmbraceRnSourcemapGeneratorTaskRegistration> =
        Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    override fun execute(variant: ApplicationVariant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask")

        // Checks with the same name prefix that registerTask uses below, so a variant whose
        // generator task already exists is not wired a second time.
        if (project.isTaskRegistered("embraceRNSourcemapGeneratorFor", variant.name)) {
            logger.debug("Embrace React Native sourcemap generator task found for variant ${variant.name} in the task graph. Skipping task registration.")
            return
        }

        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it")
        // The sourcemap generator task is hooked in as a dependency of copy<Variant>BundledJs
        val wantedTaskName = "copy${StringUtils.capitalize(variant.name)}BundledJs"
        logger.debug("Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all configured tasks in order to find task=$wantedTaskName")

        // configureEach applies to tasks that already exist and to ones created later, so it does
        // not matter whether the React Native tasks are created before or after this runs. Every
        // task passes through here, and only the name match acts.
        project.tasks.configureEach(object : Action<Task> {
            override fun execute(task: Task) {
                logger.debug("ConfigureEach for task=${task.name}")
                if (task.name == wantedTaskName) {
                    configureCopyBundledJsTask(task, variant)
                }
            }
        })
    }

    private fun configureCopyBundledJsTask(task: Task, variant: ApplicationVariant) {
        logger.debug("This task is the one we were looking for. Will attempt to add depends on.")
        // Gradle calls the Callable when it resolves this task's dependencies, not now. So the
        // disable flag and the package task lookup are read at that later time. An empty list adds
        // no dependency.
        task.dependsOn(Callable {
            if (swazzlerExtension.disableRNBundleRetriever.get()) {
                // Swazzler extension is configured to disable the RN bundle retriever, so return an empty list
                logger.info("React Native bundle retriever task is disabled by Embrace config for variant ${variant.name}.")
                emptyList<Any>()
            } else {
                logger.info("React Native bundle retriever task is enabled for variant ${variant.name}.")
                logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.")
                // Uses the same capitalization as above, so variant "release" looks for
                // "packageRelease". The generator is only registered when that task exists, but it
                // is not made to depend on it here.
                val taskNameToDependOn = "package${StringUtils.capitalize(variant.name)}"
                logger.debug("Will try to get task provider for task=$taskNameToDependOn")
                val taskProvider = project.tryGetTaskProvider(taskNameToDependOn)
                if (taskProvider != null) {
                    logger.debug("TaskProvider for task=$taskNameToDependOn successfully found")
                    // Registration happens inside the dependency callback, so the generator task
                    // only comes into being if Gradle resolves the copy task's dependencies.
                    val rnBundleRetrieverTaskProvider = createRnSourcemapGeneratorTaskProvider(variant)
                    logger.info("Successfully registered Gradle task: embraceRNSourcemapGeneratorFor")
                    // Returning the registered task provider makes Gradle add it as a dependency
                    logger.debug("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=${task.name}")
                    rnBundleRetrieverTaskProvider
                } else {
                    logger.debug("TaskProvider for task=$taskNameToDependOn was not found")
                    emptyList<Any>()
                }
            }
        })
    }

    private fun createRnSourcemapGeneratorTaskProvider(variant: ApplicationVariant): TaskProvider<EmbraceRnSourcemapGeneratorTask> {
        return project.registerTask(
            "embraceRNSourcemapGeneratorFor",
            EmbraceRnSourcemapGeneratorTask::class.java,
            AndroidCompactedVariantData.from(variant),
            object : Action<EmbraceRnSourcemapGeneratorTask> {
                override fun execute(rnTask: EmbraceRnSourcemapGeneratorTask) {
                    // This configuration action runs when Gradle realizes the registered task, and
                    // reads the extension values at that point.
                    rnTask.apiToken.set(embraceExtensionInternal.apiToken)
                    val embraceVariantExtension =
                        embraceExtensionInternal.variants.getByName(variant.name)
                    rnTask.appId.set(embraceVariantExtension.appId)
                    rnTask.buildId.set(embraceVariantExtension.buildId)

                    // ExtraPropertiesExtension.get throws if no "react" property is set. If it is
                    // set but is not a map, the safe cast hands the finder null.
                    val reactExtension = project.extensions.extraProperties.get("react")
                    @Suppress("UNCHECKED_CAST")
                    val rnSourcemapPathsFinder =
                        RnSourcemapPathFinder(reactExtension as? MutableMap<String, Any?>)

                    // The bundle path from the finder is resolved against the project directory.
                    // The other files below are resolved against the build directory.
                    val rnBundleFile = project.layout.projectDirectory.file(
                        rnSourcemapPathsFinder.getBundleFile(variant.name, project.tasks, project.providers)
                    )
                    // If the bundle file is missing, the property stays absent rather than
                    // pointing at a nonexistent file.
                    rnTask.bundleFileProperty.set(mapProviderIfFileExists(rnBundleFile))

                    val embraceProcessedSourcemapFile: Provider<RegularFile> = project.layout.buildDirectory.file(
                        rnSourcemapPathsFinder.getEmbraceSourcemapFile()
                    )
                    // Existence is checked when the provider is queried, so a sourcemap written by
                    // an earlier task is still seen if it exists by then.
                    val rnSourcemapFile: Provider<RegularFile> = project.layout.buildDirectory.file(
                        rnSourcemapPathsFinder.getReactNativeSourcemapFile(variant.dirName)
                    )

                    // Prefer the Embrace-processed sourcemap, falling back to the React Native one
                    rnTask.sourceMapInputFileProperty.apply {
                        set(
                            mapProviderIfFileExists(embraceProcessedSourcemapFile)
                                .orElse(
                                    mapProviderIfFileExists(rnSourcemapFile)
                                )
                        )
                    }

                    // Output location for the JSON, built from the same compacted variant data
                    // used when registering the task, and set without any existence check.
                    rnTask.sourceMapJsonFileProperty.set(
                        project.layout.buildDirectory.file(
                            rnSourcemapPathsFinder.getSourceMapJson(AndroidCompactedVariantData.from(variant))
                        )
                    )
                }
            }
        )
    }

    // Maps the provider to an absent value when the file does not exist
    private fun mapProviderIfFileExists(regularFileProvider: Provider<RegularFile>): Provider<RegularFile> =
        GradleCompatibilityHelper.map(
            regularFileProvider,
            project.providers,
            Transformer<RegularFile, RegularFile> { file -> if (file.asFile.exists()) file else null }
        )
}
