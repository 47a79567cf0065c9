/*
 * Checks which SDK modules the plugin adds for an app's library dependencies by resolving a copy
 * of implementation against a local Maven repository. For each declared coordinate, resolve writes
 * a POM-only module into that repository so resolution works without artifacts. It then reports
 * every io.embrace coordinate requested anywhere in the graph, including those added by component
 * metadata rules on the declared libraries.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.androidApp
import io.embrace.android.gradle.swazzler.plugin.evaluated
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The SDK dependency and the component metadata rules, seen in what a configuration extending
 * implementation requests when it is resolved against a local repository.
 */
class DependencyInstallationTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `the core SDK and the modules for supported libraries are installed`() {
        val requested = resolve("com.squareup.okhttp3:okhttp:4.9.0", "com.google.firebase:firebase-messaging:23.0.0",
            "androidx.compose.ui:ui:1.2.0")
        // The list is sorted, so modules appear alphabetically with the core SDK last. Each module
        // takes the core SDK's version, 6.3.1 when none is declared.
        assertEquals(
            listOf("embrace-android-compose:6.3.1", "embrace-android-fcm:6.3.1", "embrace-android-okhttp3:6.3.1",
                "embrace-android-sdk:6.3.1"),
            requested
        )
    }

    @Test
    fun `a declared core SDK version is kept and an unsupported OkHttp gets no module`() {
        // OkHttp 3.12.0 is outside the supported range, so only the declared core 6.1.0 remains.
        assertEquals(listOf("embrace-android-sdk:6.1.0"), resolve("io.embrace:embrace-android-sdk:6.1.0", "com.squareup.okhttp3:okhttp:3.12.0"))
        // OkHttp 3.13 is supported and gets the module in the declared core version
        assertEquals(listOf("embrace-android-okhttp3:6.1.0", "embrace-android-sdk:6.1.0"),
            resolve("io.embrace:embrace-android-sdk:6.1.0", "com.squareup.okhttp3:okhttp:3.13.1"))
    }

    @Test
    fun `nothing is installed with dependency injection disabled`() {
        assertEquals(emptyList<String>(), resolve("com.squareup.okhttp3:okhttp:4.9.0") {
            extensions.getByType(EmbraceExtensionInternal::class.java).disableDependencyInjection.set(true)
        })
    }

    /** The io.embrace modules requested when implementation, holding [dependencies], is resolved. */
    private fun resolve(vararg dependencies: String, configure: Project.() -> Unit = {}): List<String> {
        val repo = tmp.newFolder()
        val project = androidApp(tmp.newFolder())
        // configure runs before evaluation, so a setting such as disabled injection is already in
        // place when the plugin adds dependencies.
        project.configure()
        project.repositories.maven { it.setUrl(repo) }
        dependencies.forEach {
            project.dependencies.add("implementation", it)
            val (group, name, version) = it.split(":")
            // The path follows Maven layout, with group dots as folders; okhttp 4.9.0, for
            // example, lands at com/squareup/okhttp3/okhttp/4.9.0/okhttp-4.9.0.pom. Pom packaging
            // lets the module resolve without a jar.
            File(repo, "${group.replace('.', '/')}/$name/$version/$name-$version.pom").apply { parentFile.mkdirs() }.writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId>" +
                    "<version>$version</version><packaging>pom</packaging></project>"
            )
        }
        project.evaluated()
        // detached, so AGP's AndroidX check (android.useAndroidX can't be set here) leaves it alone
        val implementation = project.configurations.getByName("implementation").incoming.dependencies
        // Requested names are read, not selected ones, so io.embrace modules are counted even when
        // the local repository has nothing for them.
        return project.configurations.detachedConfiguration(*implementation.toTypedArray())
            .incoming.resolutionResult.allDependencies.map { it.requested.displayName }
            .filter { it.startsWith("io.embrace:") }.map { it.removePrefix("io.embrace:") }.sorted()
    }
}
