/*
 * For one variant, looks up the NDK upload task and links its unitySymbolsDir to the project-wide
 * directory held in the internal extension.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import org.gradle.api.Project

/**
 * Unity IL2CPP symbols are uploaded by the variant's NDK upload task: this hands it the symbols
 * directory that UnitySymbolFilesManager found.
 */
class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) {
    private val logger = Logger.newLogger(Il2CppUploadTaskRegistration::class.java)

    fun register(variant: AndroidCompactedVariantData) {
        // Returns quietly when Il2CppTaskFetcher finds no task, so that variant gets no wiring and
        // no log line.
        val ndkUploadTask = Il2CppTaskFetcher(project).fetchTask(variant) ?: return
        // Setting the property from a DirectoryProperty links the two, so a later value in the
        // extension reaches the task.
        ndkUploadTask.configure { task ->
            (task as NdkUploadTask).unitySymbolsDir.set(embraceExtensionInternal.unitySymbolsDir)
        }
        logger.info("IL2CPP symbols upload configured for variant=${variant.name}")
    }
}
