/*
 * main turns the outcome of run into an exit status. run parses the arguments, configures and
 * evaluates the project, prints the extension's values and each variant's matching tasks, executes
 * the named tasks through runTask, then calls endBuild and stops the ProjectBuilder. runTask and
 * endBuild use Gradle's internal APIs to send the task finish events and close the build services,
 * as a real build does, so listeners and services registered by the plugin act as they would
 * there. A task failure takes precedence over errors from closing.
 */
package io.embrace.android.gradle.swazzler.example

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.tasks.TaskExecutionException
import org.gradle.internal.build.event.BuildEventListenerRegistryInternal
import org.gradle.internal.build.event.types.DefaultTaskDescriptor
import org.gradle.internal.operations.OperationIdentifier
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testfixtures.internal.ProjectBuilderImpl
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.internal.DefaultTaskFailureResult
import org.gradle.tooling.events.task.internal.DefaultTaskFinishEvent
import org.gradle.tooling.events.task.internal.DefaultTaskOperationDescriptor
import org.gradle.tooling.events.task.internal.DefaultTaskSuccessResult
import org.gradle.tooling.events.task.internal.TaskExecutionDetails
import org.gradle.tooling.internal.consumer.DefaultFailure

/**
 * Does Gradle's launcher part for one Android project in-process (ProjectBuilder): takes -Pname=value
 * properties and task names, evaluates the project (its build.gradle applies the plugins), then runs
 * the named tasks' actions in the order given (what they depend on and is not named is taken as up
 * to date: its outputs as they are on disk), telling the listeners subscribed to task completion
 * when each finishes; it stops at the first failed task. It then ends the build (its build services
 * are closed) and prints what the plugin configured and did, and what ending the build raised.
 *
 * Usage: ExampleRunner <project dir> [-Pname=value]... [task]...
 */
fun main(args: Array<String>) {
    // Any throwable, including a task failure rethrown by run, prints its trace and gives status
    // 1.
    val status = try {
        run(args)
        0
    } catch (e: Throwable) {
        e.printStackTrace()
        1
    }
    // Gradle's own threads would keep the JVM alive.
    exitProcess(status)
}

private fun run(args: Array<String>) {
    // args[0] is required, so an empty argument list fails here and gives status 1.
    val projectDir = File(args[0]).absoluteFile
    // For example, "-Pfoo=1 assemble" gives the properties ["-Pfoo=1"] and the tasks ["assemble"],
    // each in the order given.
    val (properties, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    val project = ProjectBuilder.builder().withProjectDir(projectDir)
        .withGradleUserHomeDir(File(projectDir, "build/gradle-user-home")).build()
    // Splits once at the first '=', so "-Pa=b=c" sets a to "b=c", and a bare "-Pflag" sets flag to
    // "true".
    properties.map { it.removePrefix("-P").split("=", limit = 2) }
        .forEach { project.extensions.extraProperties.set(it[0], it.getOrElse(1) { "true" }) }
    // Set before evaluation so that build logic reading the requested task names sees them.
    project.gradle.startParameter.setTaskNames(taskNames)
    (project as ProjectInternal).evaluate()

    val embrace = project.extensions.getByType(EmbraceExtensionInternal::class.java)
    println("== Configured (${project.projectDir})")
    println("api token: ${embrace.apiToken.orNull}, ndk enabled: ${embrace.ndkEnabled.orNull}, project type: ${embrace.projectType.orNull}")
    embrace.variants.forEach { variant ->
        println("variant ${variant.name}: app id=${variant.appId.orNull}, build id=${variant.buildId.orNull}, sdk config=${variant.sdkConfig.orNull}")
        // A variant named "debug" gives the suffix "Debug", which tasks must end with and also
        // match EMBRACE_TASK.
        val suffix = variant.name.replaceFirstChar { it.uppercase() }
        println("  tasks: " + project.tasks.names.filter { it.endsWith(suffix) && EMBRACE_TASK.containsMatchIn(it) }.sorted())
    }
    println("implementation: " + project.configurations.getByName("implementation").incoming.dependencies
        .map { "${it.group}:${it.name}:${it.version}" })

    var failure: TaskExecutionException? = null
    for (name in taskNames) {
        val task = project.tasks.getByName(name) as TaskInternal
        // Dependencies that are not named are marked UP_TO_DATE without running. A named
        // dependency is left to run in its own turn, so it must be listed before the tasks that
        // need it.
        task.taskDependencies.getDependencies(task).filter { it.name !in taskNames }
            .forEach { (it as TaskInternal).state.setOutcome(TaskExecutionOutcome.UP_TO_DATE) }
        println("== Running $name")
        failure = runTask(task)
        if (failure != null) {
            println("== Task $name failed: ${failure.cause}")
            break
        }
        // Lists every file under the task's outputs, including files that were already there, and
        // prints the lines of XML and JSON files.
        task.outputs.files.files.flatMap { it.walkTopDown().filter(File::isFile).toList() }.forEach { file ->
            println("  wrote ${file.relativeTo(projectDir)}")
            if (file.extension in listOf("xml", "json")) file.readLines().forEach { println("    $it") }
        }
    }
    println(if (failure == null) "== Build finished" else "== Build failed")
    // Build services are closed even after a failed task, as a real build ends.
    val raised = endBuild(project).onEach { println("== Ending the build raised: ${it.message}") }
    ProjectBuilderImpl.stop(project)
    (failure ?: raised.firstOrNull())?.let { throw it }
}

/**
 * Runs the task's actions and, as Gradle does, tells the listeners subscribed to task completion
 * (BuildEventsListenerRegistry.onTaskCompletion) that it finished, successfully or not, with its
 * times. Returns the task's failure.
 */
fun runTask(task: TaskInternal): TaskExecutionException? {
    val start = System.currentTimeMillis()
    val failure = try {
        // Actions run in registration order, and the first one to throw stops the rest.
        task.actions.forEach { it.execute(task) }
        null
    } catch (e: Exception) {
        // Only Exceptions are caught. An Error leaves runTask before any finish event is sent, and
        // main reports it.
        TaskExecutionException(task, e)
    }
    if (failure == null) task.state.setOutcome(TaskExecutionOutcome.EXECUTED)
    val end = System.currentTimeMillis()
    val details = TaskExecutionDetails.of(false, emptyList())
    val result = if (failure == null) DefaultTaskSuccessResult(start, end, false, false, details)
    else DefaultTaskFailureResult(start, end, listOf(DefaultFailure.fromThrowable(failure)), details)
    // The task path serves as both name and display name, and the end time is reused as the
    // operation id.
    val descriptor = DefaultTaskOperationDescriptor(
        DefaultTaskDescriptor(OperationIdentifier(end), task.path, task.path, "Task ${task.path}", null, emptySet(), null), null, task.path
    )
    // The display name ends in SUCCESS or FAILED. Every subscription whose provided service is an
    // OperationCompletionListener gets the event, and the others are skipped.
    val event = DefaultTaskFinishEvent(end, "Task ${task.path} ${if (failure == null) "SUCCESS" else "FAILED"}", descriptor, result)
    (task.project as ProjectInternal).services.get(BuildEventListenerRegistryInternal::class.java).subscriptions
        .forEach { (it.get() as? OperationCompletionListener)?.onFinish(event) }
    return failure
}

/** Ends the build as Gradle does: closes its build services. Returns what closing them raised. */
fun endBuild(project: Project): List<Exception> = project.gradle.sharedServices.registrations.mapNotNull {
    // A failure to close one service is collected, and the remaining services are still closed.
    try {
        (it.service.get() as? AutoCloseable)?.close()
        null
    } catch (e: Exception) {
        e
    }
}

/**
 * Matches task names containing any of these fragments. "[Ee]" matches both a name starting with
 * "embrace" and a camel-cased "Embrace" inside a name.
 */
private val EMBRACE_TASK = Regex("[Ee]mbrace|ndkUpload|deobfuscationMapping|Swazzl")
