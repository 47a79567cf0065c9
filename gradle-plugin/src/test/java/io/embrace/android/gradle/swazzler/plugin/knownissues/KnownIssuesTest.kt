package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.USE_ASM_TRANSFORM_API_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.androidApp
import io.embrace.android.gradle.swazzler.plugin.evaluated
import io.embrace.android.gradle.swazzler.plugin.service
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationDescriptor
import org.gradle.tooling.events.OperationResult
import org.gradle.tooling.Failure
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Job 19: the service registered by the plugin hears the build's task failures (the test sends
 * what Gradle's listener registry would) and explains a known one when the build ends.
 */
class KnownIssuesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val moshiFailure = "java.lang.IllegalArgumentException: Unsupported class file major version 61\n\tat org.objectweb.asm.ClassReader.<init>"
    private val ironSourceFailure = "java.lang.IllegalStateException: com.ironsource.mediationsdk.m and com.ironsource.mediationsdk.M clash"

    @Test
    fun `a known failure ends the build with its explanation and stack trace, another passes through`() {
        // ASM instrumentation watches for the Moshi issue, the legacy transform for the IronSource one
        val asm = androidApp(tmp.newFolder()).evaluated()
        assertExplained(asm.service(KnownIssuesBuildService::class.java.name + "_MOSHI"), moshiFailure, "multi-release JARs")

        val legacy = androidApp(tmp.newFolder(), properties = mapOf(USE_ASM_TRANSFORM_API_PROPERTY to "false")).evaluated()
        val ironSource = legacy.service<KnownIssuesBuildService>(KnownIssuesBuildService::class.java.name + "_IRONSOURCE")
        ironSource.onFinish(failedTask(moshiFailure))
        ironSource.close()
        assertExplained(ironSource, ironSourceFailure, "encodeExtractedFileNames = true")
    }

    private fun assertExplained(service: KnownIssuesBuildService, failure: String, explanation: String) {
        service.onFinish(failedTask(failure))
        try {
            service.close()
            fail("the build was not ended for: $failure")
        } catch (e: SwazzlerException) {
            assertTrue(e.message!!, e.message!!.contains(explanation) && e.message!!.endsWith("Stacktrace:\n$failure"))
        }
    }

    private fun failedTask(description: String) = object : FinishEvent {
        override fun getEventTime() = 0L
        override fun getDisplayName() = "Task :transformClassesWithAsm FAILED"
        override fun getDescriptor(): OperationDescriptor? = null
        override fun getResult(): OperationResult = object : FailureResult {
            override fun getStartTime() = 0L
            override fun getEndTime() = 0L
            override fun getFailures(): List<Failure> = listOf(object : Failure {
                override fun getMessage() = description.lines().first()
                override fun getDescription() = description
                override fun getCauses(): List<Failure> = emptyList()
            })
        }
    }
}
