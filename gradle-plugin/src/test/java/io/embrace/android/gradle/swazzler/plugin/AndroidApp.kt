/*
 * Builds throwaway Android application projects for the plugin tests and adds small helpers to
 * evaluate a project, flatten an exception chain and fetch a registered shared build service. A
 * test calls androidApp, can then change the project or add source folders, and calls evaluated
 * last, because the plugin's per-variant work only runs once the project is evaluated.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import java.io.File
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

const val MAIN_CONFIG = """{"app_id": "main1", "api_token": "0123456789abcdef",
    "sdk_config": {"session": {"max_session_seconds": 60}}}"""

/**
 * An Android app project in [dir] with build types debug and release (minified) and the flavour
 * "free", with the com.android.application and swazzler plugins applied, not yet evaluated.
 * [config] becomes src/main/embrace-config.json; [properties] are the -P properties; [onCreate]
 * runs before the plugins are applied.
 */
fun androidApp(
    dir: File,
    config: String? = MAIN_CONFIG,
    properties: Map<String, String> = emptyMap(),
    onCreate: Project.() -> Unit = {}
): Project {
    // The file is written before the project exists, so the plugin finds it in main at evaluation.
    // A null config leaves no file at all.
    config?.let { File(dir, "src/main/embrace-config.json").apply { parentFile.mkdirs() }.writeText(it) }
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    project.onCreate()
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("io.embrace.swazzler")
    project.extensions.getByType(AppExtension::class.java).apply {
        compileSdkVersion(30)
        defaultConfig.applicationId = "com.example.app"
        defaultConfig.versionName = "1.0"
        buildTypes.getByName("release").isMinifyEnabled = true
        flavorDimensions("tier")
        productFlavors.create("free") { it.dimension = "tier" }
    }
    return project
}

/**
 * Evaluation is forced through Gradle's internal project type, which runs the afterEvaluate
 * callbacks, and the same project is returned for chaining.
 */
fun Project.evaluated(): Project = also { (it as ProjectInternal).evaluate() }

/** The messages of this throwable and its causes, joined. */
fun Throwable.messages(): String = generateSequence(this) { it.cause }.joinToString(" / ") { it.message.orEmpty() }

fun <T> Project.service(name: String): T =
    @Suppress("UNCHECKED_CAST")
    (gradle.sharedServices.registrations.getByName(name).service.get() as T)
