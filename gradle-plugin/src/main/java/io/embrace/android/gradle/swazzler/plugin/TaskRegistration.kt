/*
 * Helpers for naming, registering and looking up per-variant tasks, each in a Kotlin extension
 * form and a top-level form for Java. All names come from one private rule, so registerTask and
 * isTaskRegistered always agree on the name.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the task named after the prefix and the capitalized variant name, e.g.
 * "ndkUploadTask" and variant "release" give "ndkUploadTaskRelease".
 */
fun <T : Task> Project.registerTask(
    namePrefix: String,
    taskClass: Class<T>,
    variant: AndroidCompactedVariantData,
    configuration: Action<T>? = null
): TaskProvider<T> = tasks.register(taskName(namePrefix, variant.name), taskClass) { task ->
    configuration?.execute(task)
}

/**
 * Without its own JVM name, this function would compile to the same static signature as the
 * extension above, which also takes the Project first.
 */
@JvmName("registerTaskIn")
fun <T : Task> registerTask(
    project: Project,
    namePrefix: String,
    taskClass: Class<T>,
    variant: AndroidCompactedVariantData,
    configuration: Action<T>? = null
): TaskProvider<T> = project.registerTask(namePrefix, taskClass, variant, configuration)

/**
 * The provider of the task with that name, or null when no such task is registered.
 */
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? = try {
    // named throws UnknownTaskException for a missing name, and that becomes null here.
    tasks.named(name)
} catch (e: UnknownTaskException) {
    null
}

@JvmName("tryGetTaskProviderIn")
fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? = project.tryGetTaskProvider(name)

fun isTaskRegistered(taskProvider: TaskProvider<Task>?): Boolean = taskProvider != null

/**
 * Checks only the set of names, so no task is created or configured by asking.
 */
fun Project.isTaskRegistered(namePrefix: String, variantName: String): Boolean =
    tasks.names.contains(taskName(namePrefix, variantName))

/**
 * Only the first character is uppercased, e.g. "freeRelease" gives "FreeRelease". An empty variant
 * name leaves just the prefix.
 */
private fun taskName(namePrefix: String, variantName: String) =
    namePrefix + variantName.replaceFirstChar { it.uppercase() }
