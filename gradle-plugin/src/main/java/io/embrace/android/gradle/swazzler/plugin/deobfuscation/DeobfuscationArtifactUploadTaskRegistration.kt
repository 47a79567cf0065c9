package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.checkNotNull

import java.io.File

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> = Logger.newLogger(
        DeobfuscationArtifactUploadTaskRegistration::class.java
    ),
    private val nativeObfuscationTask: TaskProvider<Task>,
    private val mappingFile: Provider<File?>
) {

    /**
     * Resolved while the object is constructed, so the Embrace extension has to be added to the
     * project before this class is created.
     */
    private val embraceExtensionInternal = checkNotNull(
        project.extensions.findByType(EmbraceExtensionInternal::class.java)
    )

    /**
     * Both configuration blocks run only when Gradle realizes the tasks. At that point the
     * variant's extension entry is looked up with getByName, which throws if no entry has that
     * variant's name. The upload task provider is returned so callers can refer to it.
     */
    fun register(variant: AndroidCompactedVariantData): TaskProvider<CompressedFileUploadTask> {
        logger.info("Starting to register embrace deobfuscation tasks")

        // Register a task to compress the mapping file.
        val compressTask = project.registerTask(
            COMPRESS_TASK_NAME,
            FileCompressionTask::class.java,
            variant
        ) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            // Binds the task's original file to the mapping file provider passed into the
            // constructor.
            GradleCompatibilityHelper.fileProvider(task.originalFile, project.layout, mappingFile)
            // Only a convention, so a value set elsewhere wins. For a variant named release, the
            // default is build/outputs/embrace/mapping/compressed/release/mapping.txt.
            task.compressedFile.convention(
                project.layout.buildDirectory.file("outputs/embrace/mapping/compressed/${variantExtension.name}/mapping.txt")
            )
        }
        logger.info("Successfully registered Gradle task: {name=${compressTask.name}, variant=${variant.name}}.")

        // Register a task to upload the compressed artifact.
        val uploadTask = project.registerTask(
            UPLOAD_TASK_NAME,
            CompressedFileUploadTask::class.java,
            variant
        ) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.appId.set(variantExtension.appId)
            task.buildId.set(variantExtension.buildId)
            // The reported name stays mapping.txt even if the compressed output path is changed.
            task.filename.set("mapping.txt")
            // Maps the compression task's output to a File. The value is null while compressedFile
            // has no value.
            GradleCompatibilityHelper.fileProvider(
                task.uploadFile,
                project.layout,
                compressTask.map { it.compressedFile.orNull?.asFile }
            )
        }

        nativeObfuscationTask.configure {
            logger.debug("Starting to configure task=${it.name}")
            it.finalizedBy(uploadTask)
            logger.debug("Task=${it.name} now is finalizedBy ${uploadTask.name}")
        }
        logger.info("Successfully registered Gradle task: {name=${uploadTask.name}, variant=${variant.name}}.")
        logger.debug("Successfully registered embrace deobfuscation tasks")

        return uploadTask
    }

    companion object {
        /**
         * Base names passed to registerTask together with the variant.
         */
        const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"

        const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"
    }
}
