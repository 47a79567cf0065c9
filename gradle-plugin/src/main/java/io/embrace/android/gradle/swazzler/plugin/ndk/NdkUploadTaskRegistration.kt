/*
 * Registers the NDK upload task for each variant and wires its inputs from the plugin's extension.
 * The API token and NDK flag are shared; the app id, build id and generated resources path come
 * from the variant's entry. Native libraries come from the output of the variant's
 * merge-native-libs task when that task exists. Otherwise nativeLibraries stays empty, and the
 * symbols directory is not set here.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Registers ndkUploadTask<Variant>, which reads the output of AGP's merge<Variant>NativeLibs.
 */
class NdkUploadTaskRegistration(
    private val project: Project,
    private val testCheckpoints: SwazzlerTestCheckPoints
) {
    private val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)

    /**
     * Throws at construction if the extension is not registered on the project, so the extension
     * must be created before this class.
     */
    private val embraceExtensionInternal = checkNotNull(
        project.extensions.findByType(EmbraceExtensionInternal::class.java)
    )

    fun execute(variant: AndroidCompactedVariantData): TaskProvider<NdkUploadTask> {
        // When the block runs, getByName throws if the extension has no entry for this variant's
        // name.
        val uploadTask = project.registerTask(TASK_NAME, NdkUploadTask::class.java, variant) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            task.testCheckpoints.set(testCheckpoints)
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.appId.set(variantExtension.appId)
            task.buildId.set(variantExtension.buildId)
            task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
            task.generatedEmbraceResourcesDirectory.set(variantExtension.embraceGeneratedResourcesForNdkPath)

            // AGP creates its tasks after the variant callbacks, so the lookup waits until this
            // task is configured. Taking the merge task's outputs makes this task run after it.
            val mergeTaskName = "merge${StringUtils.capitalize(variant.name)}NativeLibs"
            // For example, variant freeDebug looks up mergeFreeDebugNativeLibs.
            val mergeTask = project.tryGetTaskProvider(mergeTaskName)
            if (mergeTask != null) {
                task.nativeLibraries.from(mergeTask)
            } else {
                // Without the merge task, nativeLibraries stays empty, so the task finds no
                // libraries and skips the upload.
                logger.info("Task $mergeTaskName not found, no native libraries for variant=${variant.name}")
            }
        }
        logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
        // The provider is returned so callers can wire the task further.
        return uploadTask
    }

    companion object {
        const val TASK_NAME = "ndkUploadTask"
    }
}
