package io.embrace.android.gradle.swazzler.example

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.testfixtures.internal.ProjectBuilderImpl

/**
 * Does Gradle's launcher part for one Android project in-process (ProjectBuilder): takes -Pname=value
 * properties and task names, evaluates the project (its build.gradle applies the plugins), then runs
 * the named tasks' actions in the order given (what they depend on and is not named is taken as up
 * to date: its outputs as they are on disk), ends the build (its build services are closed) and
 * prints what the plugin configured and did.
 *
 * Usage: ExampleRunner <project dir> [-Pname=value]... [task]...
 */
fun main(args: Array<String>) {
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
    val projectDir = File(args[0]).absoluteFile
    val (properties, taskNames) = args.drop(1).partition { it.startsWith("-P") }
    val project = ProjectBuilder.builder().withProjectDir(projectDir)
        .withGradleUserHomeDir(File(projectDir, "build/gradle-user-home")).build()
    properties.map { it.removePrefix("-P").split("=", limit = 2) }
        .forEach { project.extensions.extraProperties.set(it[0], it.getOrElse(1) { "true" }) }
    project.gradle.startParameter.setTaskNames(taskNames)
    (project as ProjectInternal).evaluate()

    val embrace = project.extensions.getByType(EmbraceExtensionInternal::class.java)
    println("== Configured (${project.projectDir})")
    println("api token: ${embrace.apiToken.orNull}, ndk enabled: ${embrace.ndkEnabled.orNull}, project type: ${embrace.projectType.orNull}")
    embrace.variants.forEach { variant ->
        println("variant ${variant.name}: app id=${variant.appId.orNull}, build id=${variant.buildId.orNull}, sdk config=${variant.sdkConfig.orNull}")
        val suffix = variant.name.replaceFirstChar { it.uppercase() }
        println("  tasks: " + project.tasks.names.filter { it.endsWith(suffix) && EMBRACE_TASK.containsMatchIn(it) }.sorted())
    }
    println("implementation: " + project.configurations.getByName("implementation").incoming.dependencies
        .map { "${it.group}:${it.name}:${it.version}" })

    for (name in taskNames) {
        val task = project.tasks.getByName(name) as TaskInternal
        task.taskDependencies.getDependencies(task).filter { it.name !in taskNames }
            .forEach { (it as TaskInternal).state.setOutcome(TaskExecutionOutcome.UP_TO_DATE) }
        println("== Running $name")
        task.actions.forEach { it.execute(task) }
        task.state.setOutcome(TaskExecutionOutcome.EXECUTED)
        task.outputs.files.files.flatMap { it.walkTopDown().filter(File::isFile).toList() }.forEach { file ->
            println("  wrote ${file.relativeTo(projectDir)}")
            if (file.extension in listOf("xml", "json")) file.readLines().forEach { println("    $it") }
        }
    }
    println("== Build finished")
    project.gradle.sharedServices.registrations.forEach { (it.service.get() as? AutoCloseable)?.close() }
    ProjectBuilderImpl.stop(project)
}

private val EMBRACE_TASK = Regex("[Ee]mbrace|ndkUpload|deobfuscationMapping|Swazzl")
