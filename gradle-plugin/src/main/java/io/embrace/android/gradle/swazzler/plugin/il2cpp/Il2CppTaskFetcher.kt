/*
 * Looks up, for one Android variant, a task named "ndkUploadTask" plus the capitalized variant
 * name, logs whether it exists and returns its provider or null.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData

import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(val project: Project) {
    private val logger: Logger<Il2CppTaskFetcher> =
        Logger.newLogger(Il2CppTaskFetcher::class.java)

    fun fetchTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        val variantName: String = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for " + "variant=${variantName}")
        // The name uses the variant name with its first letter uppercased, so variant "release"
        // gives "ndkUploadTaskRelease".
        val lookupTaskName = "ndkUploadTask${variant.name.capitalize()}"
        // A missing task yields null, which is logged at info level and passed to the caller.
        return project.tryGetTaskProvider(lookupTaskName).also { task ->
            if (task == null) {
                project.logger.info("No IL2CPP native task was found")
            } else {
                project.logger.info("$task was found")
            }
        }
    }
}
