/*
 * A Gradle task that saves the rules through the SmartSwazzlingManager in its property. A
 * SwazzlerException is first reported through onException, then rethrown wrapped in a
 * TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.TaskException
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Saves the swazzling rules recorded by the transform of this build.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
open class SwazzlingRulesGeneratorTask : GradleTask() {

    /**
     * Internal keeps the manager out of Gradle's input tracking and up-to-date checks.
     */
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        try {
            smartSwazzlingManagerProperty.get().saveSwazzlingRules()
        } catch (ex: SwazzlerException) {
            // Reported before the throw, because the throw ends the task.
            onException(ex)
            throw TaskException("Generating the swazzling rules failed.", ex)
        }
    }
}
