/*
 * Applied to tasks as they are configured: it first sets the task's reporter property, then lets
 * the reporter configure the task itself.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Action

/**
 * Hands the build reporter to a [BuildReporterAwareTask].
 */
internal class ConfigureBuildReporterTaskAction(
    private val buildReporter: BuildReporter
) : Action<BuildReporterAwareTask> {
    override fun execute(task: BuildReporterAwareTask) {
        task.buildReporter.set(buildReporter)
        buildReporter.configureTask(task)
    }
}
