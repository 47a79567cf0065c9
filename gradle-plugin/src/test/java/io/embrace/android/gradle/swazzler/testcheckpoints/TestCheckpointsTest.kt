/*
 * Checks the test-checkpoint mode turned on by a project property. When it is enabled, lint for
 * the variant is disabled, every checkpoint-aware task has its checkpoints set, and exceptions
 * from resource injection are written as JSON to test_checkpoints.txt in the root project
 * directory. runFailingResourceInjection forces that failure by leaving a plain file where the
 * task needs a values folder.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.plugin.TEST_CHECKPOINTS_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.androidApp
import io.embrace.android.gradle.swazzler.plugin.evaluated
import java.io.File
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * With checkpoints enabled, what the tasks record lands in test_checkpoints.txt.
 */
class TestCheckpointsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `enabled checkpoints disable lint and record task exceptions in the root project`() {
        val project = androidApp(tmp.newFolder(), properties = mapOf(TEST_CHECKPOINTS_PROPERTY to "true")).evaluated()
        assertFalse(project.tasks.getByName("lintFreeDebug").enabled)
        assertTrue(project.tasks.withType(TestCheckpointsAwareTask::class.java).toList().all { it.testCheckpoints.isPresent })

        runFailingResourceInjection(project)
        val checkpoints = File(project.rootDir, "test_checkpoints.txt").readText()
        // The JSON begins with the exceptions array, and its first entry is the
        // FileNotFoundException raised at the values path.
        assertTrue(checkpoints, checkpoints.startsWith("{\"exceptions\":[\"java.io.FileNotFoundException:"))
    }

    @Test
    fun `disabled checkpoints write nothing`() {
        val project = androidApp(tmp.newFolder()).evaluated()
        assertTrue(project.tasks.getByName("lintFreeDebug").enabled)
        runFailingResourceInjection(project)
        assertFalse(File(project.rootDir, "test_checkpoints.txt").exists())
    }

    /** Runs injectEmbraceResourcesFreeDebug where its values folder is a file, so writing fails. */
    private fun runFailingResourceInjection(project: Project) {
        // An empty file sits at the values path, so the task cannot use a folder there.
        File(project.buildDir, "generated/embrace/res/freeDebug/resource_injection/values").apply { parentFile.mkdirs() }.writeText("")
        val task = project.tasks.getByName("injectEmbraceResourcesFreeDebug")
        try {
            task.actions.forEach { it.execute(task) }
        } catch (e: TaskException) {
            // The task wraps the failure in a TaskException with its own message. What each test
            // then checks is the checkpoint file.
            assertEquals("The build info file generation failed.", e.message)
        }
    }
}
