/*
 * Drives the plugin's known-issue service through simulated task executions and a simulated build
 * end from the example runner, then checks the single exception that the build end raises. Build
 * data collection is disabled for every project here. The transform mode of each project decides
 * which failure messages it recognizes, so the same failing tasks are explained differently
 * depending on the legacy transform property.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.example.endBuild
import io.embrace.android.gradle.swazzler.example.runTask
import io.embrace.android.gradle.swazzler.plugin.DISABLE_COLLECT_BUILD_DATA_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.USE_ASM_TRANSFORM_API_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.androidApp
import io.embrace.android.gradle.swazzler.plugin.evaluated
import org.gradle.api.Project
import org.gradle.api.internal.TaskInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * The service registered by the plugin hears the build's task failures (as Gradle's
 * listener registry tells them, here through the example runner) and explains a known one when
 * the build ends.
 */
class KnownIssuesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val moshiFailure = "Unsupported class file major version 61"
    private val ironSourceFailure = "com.ironsource.mediationsdk.m and com.ironsource.mediationsdk.M clash"

    @Test
    fun `a known failure ends the build with its explanation and stack trace, another passes through`() {
        // ASM instrumentation watches for the Moshi issue, the legacy transform for the IronSource one
        assertExplained(app(), "multi-release JARs", moshiFailure)
        // Both known messages fail a task. The explanation and the stack trace follow the later
        // failure, which is the second message.
        assertExplained(app(USE_ASM_TRANSFORM_API_PROPERTY to "false"), "encodeExtractedFileNames = true", moshiFailure, ironSourceFailure)
    }

    private fun app(vararg properties: Pair<String, String>): Project =
        androidApp(tmp.newFolder(), properties = mapOf(DISABLE_COLLECT_BUILD_DATA_PROPERTY to "true", *properties)).evaluated()

    /** Runs a task failing with each message, ends the build and checks that the last failure was explained. */
    private fun assertExplained(project: Project, explanation: String, vararg failures: String) {
        failures.forEachIndexed { i, failure ->
            runTask(project.tasks.register("fail$i") { it.doLast { throw IllegalArgumentException(failure) } }.get() as TaskInternal)
        }
        // single() requires that ending the build raised exactly one exception.
        val raised = endBuild(project).single() as SwazzlerException
        assertTrue(raised.message!!, raised.message!!.contains(explanation))
        // The stack trace copied into the message must name the last task's exception, so its
        // first Caused by line carries that failure's text.
        assertEquals("Caused by: java.lang.IllegalArgumentException: ${failures.last()}",
            raised.message!!.substringAfter("Stacktrace:\n").lines().first { it.startsWith("Caused by") })
    }
}
