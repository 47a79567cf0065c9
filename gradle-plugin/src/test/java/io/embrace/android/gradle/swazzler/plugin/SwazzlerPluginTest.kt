/*
 * Applies the plugin to a fresh app project and checks what evaluation produces: per-variant
 * configuration from the most specific embrace-config.json, build ids from the shared provider
 * service, registered tasks and the SDK dependency. It also checks which config errors abort
 * evaluation and how the log-level property filters output. evaluationOutput captures log output
 * by swapping the SLF4J output listener for one evaluation only. The After hook resets the
 * plugin's global log level so that one test's level does not carry into the next.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import org.gradle.api.Project
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.slf4j.LoggerFactory

/**
 * Applying the plugin to an Android app project.
 */
class SwazzlerPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun resetLogLevel() = Logger.setEmbraceLogLevel("default")

    @Test
    fun `each variant gets its configuration, build id, tasks and the SDK dependency`() {
        val project = androidApp(tmp.root)
        // the most specific source folder wins: variant, build type, flavour, then main
        mapOf("freeRelease" to """{"app_id": "rel01", "api_token": "0123456789abcdef"}""",
            "debug" to MAIN_CONFIG.replace("main1", "dbg01"), "free" to """{"app_id": "free1"}""").forEach { (folder, config) ->
            File(tmp.root, "src/$folder/embrace-config.json").apply { parentFile.mkdirs() }.writeText(config)
        }
        // Evaluation comes after all four files are written so that each variant's lookup sees
        // them.
        project.evaluated()

        val embrace = project.extensions.getByType(EmbraceExtensionInternal::class.java)
        val buildIds = project.service<BuildIdProvider>(BuildIdProviderBuildService::class.java.name)
        // One flavour and two build types give exactly these two variants.
        assertEquals(setOf("freeDebug", "freeRelease"), embrace.variants.names)
        assertEquals("0123456789abcdef", embrace.apiToken.get())
        // freeDebug takes dbg01 from the debug folder because there is no freeDebug folder.
        // freeRelease takes rel01 from its own folder over free's free1.
        for ((variant, appId) in mapOf("freeDebug" to "dbg01", "freeRelease" to "rel01")) {
            val extension = embrace.variants.getByName(variant)
            assertEquals(appId, extension.appId.get())
            assertEquals(buildIds.getBuildIdFor(variant), extension.buildId.get())
            val suffix = variant.replaceFirstChar { it.uppercase() }
            assertTrue(project.tasks.names.containsAll(listOf("injectEmbraceResources$suffix", "ndkUploadTask$suffix")))
        }
        // The two variants must get distinct build ids.
        assertEquals(2, buildIds.getAllBuildIds().values.toSet().size)
        // sdk_config comes only from the winning file: debug's copy of MAIN_CONFIG carries it,
        // while freeRelease's file has none, so its provider is empty.
        assertEquals("""{"session":{"max_session_seconds":60}}""", embrace.variants.getByName("freeDebug").sdkConfig.get())
        assertNull(embrace.variants.getByName("freeRelease").sdkConfig.orNull)
        // only the minified variant has a mapping file to upload
        assertTrue("deobfuscationMappingUploadTaskFreeRelease" in project.tasks.names)
        assertFalse("deobfuscationMappingUploadTaskFreeDebug" in project.tasks.names)
        assertEquals(listOf("io.embrace:embrace-android-sdk:6.3.1"), project.implementation())
    }

    @Test
    fun `a missing embrace-config json or a bad value fails the evaluation`() {
        // A null config writes no file, so no folder supplies freeDebug's configuration.
        assertEvaluationFails(null, "Unable to build VariantConfiguration for variant=freeDebug")
        assertEvaluationFails("""{"app_id": null}""", "An error occurred when reading app_id")
        assertEvaluationFails("""{"app_id": "a", "sdk_config": null}""", "The boolean field sdk_config cannot be parsed")
        assertEvaluationFails("""{"app_id": "a", "unity": {"symbols_archive_name": ""}}""", "symbols_archive_name cannot be an empty string")
        // a bad ndk_enabled is only logged: the smart default applies
        val project = androidApp(tmp.newFolder(), """{"app_id": "a", "ndk_enabled": "maybe"}""").evaluated()
        // The unparsable value is dropped and this project's default of false applies.
        assertFalse(project.extensions.getByType(EmbraceExtensionInternal::class.java).ndkEnabled.get())
    }

    @Test
    fun `embrace logLevel promotes messages, an unknown value falls back to the default`() {
        // At debug the plugin's debug lines show with their prefixes, and info hides them. An
        // unknown level logs a warning that lists the valid options and stays at the default,
        // which hides info lines too.
        assertTrue(evaluationOutput("debug").contains("[SwazzlerPlugin] [TasksConfigurator] debug: Adding buildId for variant=freeDebug"))
        assertFalse(evaluationOutput("info").contains("debug: "))
        val output = evaluationOutput("loud")
        assertTrue(output.contains("Unable to set Embrace Loglevel for value: \"loud\", using default instead"))
        assertTrue(output.contains("valid options: debug, info, warn, error, default"))
        assertFalse(output.contains("info: "))
    }

    private fun assertEvaluationFails(config: String?, message: String) {
        try {
            androidApp(tmp.newFolder(), config).evaluated()
            fail("evaluation passed with config $config")
        } catch (e: Exception) {
            // The whole cause chain is searched because the expected text can sit in a wrapped
            // cause rather than in the top exception.
            assertTrue(e.messages(), e.messages().contains(message))
        }
    }

    private fun evaluationOutput(logLevel: String): String {
        val output = StringBuilder()
        val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val console = logging.outputEventListener
        // Each log event is copied into the buffer and still forwarded to the original listener,
        // so console output is unchanged.
        logging.setOutputEventListener { event ->
            if (event is LogEvent) output.append(event.message).append('\n')
            console.onOutput(event)
        }
        try {
            androidApp(tmp.newFolder(), properties = mapOf(LOG_LEVEL_PROPERTY to logLevel)).evaluated()
        } finally {
            // The listener is restored in finally so that a failing evaluation does not leave the
            // capture installed for later tests.
            logging.setOutputEventListener(console)
        }
        return output.toString()
    }

    /**
     * Declared implementation dependencies are listed as group:name:version without resolving
     * anything.
     */
    private fun Project.implementation() = configurations.getByName("implementation").incoming.dependencies
        .map { "${it.group}:${it.name}:${it.version}" }
}
