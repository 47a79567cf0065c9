package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider

import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class DeobfuscationNativeTaskFetcher(val project: Project) {

    private val logger = Logger.newLogger(DeobfuscationNativeTaskFetcher::class.java)

    fun fetchNativeTask(variant: AndroidCompactedVariantData): TaskProvider<Task>? {
        // For a variant named release, the postfix is Release, which gives names such as
        // dexguardApkRelease and minifyReleaseWithR8.
        val postfix = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$postfix")
        val candidates = listOf(
            "dexguardApk$postfix",
            "dexguardAab$postfix",
            "transformClassesAndResourcesWithProguardFor$postfix",
            "minify${postfix}WithProguard",
            "transformClassesAndResourcesWithR8For$postfix",
            "minify${postfix}WithR8"
        )

        // Order decides the result when several tasks exist: DexGuard names come first, then
        // ProGuard, then R8.
        val nativeTaskName = candidates
            .firstOrNull { isTaskRegistered(tryGetTaskProvider(project, it)) }

        if (nativeTaskName != null) {
            project.logger.info("$nativeTaskName was found")
            // The provider for the winning name is looked up again here, not kept from the search.
            return tryGetTaskProvider(project, nativeTaskName)
        }

        project.logger.info("No native obfuscation task was found")
        return null
    }
}
