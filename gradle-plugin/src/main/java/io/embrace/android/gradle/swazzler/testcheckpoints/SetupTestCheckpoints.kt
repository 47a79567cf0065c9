/*
 * Builds test checkpoints on top of a shared TestCheckpointsBuildService and hands them to every
 * TestCheckpointsAwareTask. When checkpoints are enabled, it disables lint tasks. It then
 * publishes the checkpoints through the "testcheckpoints-extension" extension.
 * SwazzlingRulesRegistration reads that extension when it is constructed, so invoke must run
 * first. Creating the extension a second time under the same name fails in Gradle, so invoke is
 * meant to run once per project.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

@Suppress("UnstableApiUsage")
internal class SetupTestCheckpoints {

    /**
     * Sets up the test checkpoints for the project. If [isTestCheckpointsEnabled]
     * is true, lint tasks are disabled.
     */
    fun invoke(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean,
    ): SwazzlerTestCheckPoints {
        // Test checkpoints
        val testCheckpoints = getTestCheckpoints(
            project = project,
            rootProjectDir = rootProjectDir,
            isTestCheckpointsEnabled = isTestCheckpointsEnabled,
        )

        configureTestCheckpointsTasks(project, testCheckpoints, isTestCheckpointsEnabled)
        setTestCheckpointsExtension(project, testCheckpoints)

        return testCheckpoints
    }

    private fun getTestCheckpoints(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean,
    ): ProvidedTestCheckpoints {
        // The build service is not created here; it is instantiated only when
        // ProvidedTestCheckpoints first calls get on the provider.
        return ProvidedTestCheckpoints(
            GradleCompatibilityHelper.forUseAtConfigurationTime(
                generateBuildServiceProvider(project, rootProjectDir, isTestCheckpointsEnabled)
            )
        )
    }

    /**
     * Generate a [TestCheckpointsBuildService] provider.
     */
    private fun generateBuildServiceProvider(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean,
    ): Provider<TestCheckpointsBuildService> {
        // The service is keyed by its class name, so the first registration in the build fixes
        // rootProjectDir and the enabled flag. Later calls return the same provider, and their
        // parameter action is ignored. When the registry provider yields null, the service is not
        // subscribed to task completion events.
        return project.gradle.sharedServices.registerIfAbsent(
            TestCheckpointsBuildService::class.java.name,
            TestCheckpointsBuildService::class.java
        ) {
            it.parameters.getRootProjectDir().set(rootProjectDir)
            it.parameters.getIsTestCheckpointsEnabled().set(isTestCheckpointsEnabled)
        }.also {
            // Register the service as a build event listener
            project.objects
                .newInstance(BuildEventsListenerRegistryProvider::class.java)
                .buildEventsListenerRegistry
                ?.onTaskCompletion(it)
        }
    }

    private fun configureTestCheckpointsTasks(
        project: Project,
        testCheckpoints: ProvidedTestCheckpoints,
        isTestCheckpointsEnabled: Boolean
    ) {
        // Configure all tasks which implement TestCheckpointsAwareTask to have access to the test checkpoints.
        project.tasks.withType(TestCheckpointsAwareTask::class.java).configureEach { task ->
            @Suppress("UNCHECKED_CAST")
            task.usesService(testCheckpoints.delegate as Provider<TestCheckpointsBuildService>)
            // configureEach also covers matching tasks registered later. Every task shares the one
            // ProvidedTestCheckpoints, and the usesService declaration ties the shared service to
            // that task.
            task.testCheckpoints.set(testCheckpoints)
        }

        // The match is a case-insensitive substring check, so tasks such as lintDebug and
        // generateReleaseLintModel are both disabled.
        if (isTestCheckpointsEnabled) {
            project.logger.info("Disabling lint tasks for swazzler-tests")
            // Disabling all lint tasks.
            project.tasks.configureEach { task ->
                if (task.name.contains("lint", ignoreCase = true)) {
                    task.enabled = false
                }
            }
        }
    }

    private fun setTestCheckpointsExtension(
        project: Project,
        testCheckpoints: ProvidedTestCheckpoints,
    ) {
        // Stores the same ProvidedTestCheckpoints instance returned by invoke, so the extension
        // and the tasks share one underlying service.
        project.extensions.create(
            /* name = */ "testcheckpoints-extension",
            /* type = */ TestCheckpointsExtension::class.java,
            project.objects
        ).also { extension ->
            extension.testCheckpoints.set(testCheckpoints)
        }
    }
}
