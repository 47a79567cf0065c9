/*
 * Gives every Embrace task the three properties the plugin fills in and routes the single task
 * action to the subclass's onRun. All three are @Internal, so they never affect up-to-date checks.
 * onException is the shared way a subclass reports a failure.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * Base class of the Embrace tasks. The plugin hands each one the build reporter, the test
 * checkpoints and the dependency injection service; subclasses do their work in [onRun].
 */
abstract class GradleTask : DefaultTask(), BuildReporterAwareTask, TestCheckpointsAwareTask {

    /**
     * Taken from the project when the task is constructed. This initializer runs before a
     * subclass's constructor body, so subclasses can use it to create their own properties.
     */
    @get:Internal
    val objects: ObjectFactory = project.objects

    @get:Internal
    override val buildReporter: Property<BuildReporter> = objects.property(BuildReporter::class.java)

    @get:Internal
    override val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objects.property(SwazzlerTestCheckPoints::class.java)

    /**
     * No default, so a subclass calling get before the plugin sets it throws.
     */
    @get:Internal
    val dependencyInjectionProvider: Property<DependencyInjectionProviderBuildService> =
        objects.property(DependencyInjectionProviderBuildService::class.java)

    @TaskAction
    fun run() {
        // The annotated action is final here; subclasses only implement onRun.
        onRun()
    }

    abstract fun onRun()

    /**
     * Reports a failure of this task to the build reporter and, when present, the test checkpoints.
     */
    fun onException(exception: Exception) {
        // orNull makes each report a no-op when that property is unset.
        buildReporter.orNull?.onException(exception)
        testCheckpoints.orNull?.exception(exception)
    }
}
