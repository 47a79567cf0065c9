/*
 * Lets a task expose a Property for the checkpoints recorder. Internal keeps it out of up-to-date
 * checks.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * A task that gets the project's test checkpoints.
 */
interface TestCheckpointsAwareTask : Task {
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
