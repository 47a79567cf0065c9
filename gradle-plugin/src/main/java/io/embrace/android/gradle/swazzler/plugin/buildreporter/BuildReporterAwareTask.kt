/*
 * Lets the plugin give any such task the reporter through this single property.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that reports to the [BuildReporter] the plugin sets on it.
 */
interface BuildReporterAwareTask : Task {
    @get:Internal
    val buildReporter: Property<BuildReporter>
}
