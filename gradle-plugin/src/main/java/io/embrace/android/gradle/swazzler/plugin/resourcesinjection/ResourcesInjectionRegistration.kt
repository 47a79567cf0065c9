/*
 * Registers one ResourceInjectionTask per Android variant and fills its inputs from the Embrace
 * extension, so the task's run can write the build info resources into a per-variant directory.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

private const val TASK_NAME = "injectEmbraceResources"

class ResourcesInjectionRegistration(private val project: Project) {
    private val logger: Logger<ResourcesInjectionRegistration> =
        Logger.newLogger(ResourcesInjectionRegistration::class.java)
    /**
     * checkNotNull throws IllegalStateException during construction if the internal Embrace
     * extension is not yet added to the project.
     */
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    fun register(variant: AndroidCompactedVariantData): TaskProvider<ResourceInjectionTask> {
        val resourcesTask = project.registerTask(
            TASK_NAME,
            ResourceInjectionTask::class.java,
            variant
        ) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            // NDK support comes from the project-wide extension, while the other inputs come from
            // the entry in variants matching variant.name, and getByName throws if that entry is
            // missing.
            task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)

            task.appId.set(variantExtension.appId)
            task.flavorName.set(variantExtension.flavorName)
            task.sdkConfig.set(variantExtension.sdkConfig)
            task.buildTypeName.set(variantExtension.buildTypeName)
            task.buildId.set(variantExtension.buildId)

            // This becomes the task's @OutputDirectory, where the build info file is written.
            task.generatedEmbraceResourcesDirectory.set(variantExtension.embraceGeneratedResourcesForResourceInjectionPath)
        }

        logger.info("Successfully registered Gradle task: {name=${resourcesTask.name}, variant=${variant.name}}.")
        return resourcesTask
    }
}
