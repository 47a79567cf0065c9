/*
 * A Gradle task whose only action deletes the saved rules through the SmartSwazzlingManager held
 * in its property.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Deletes the saved swazzling rules, so the next transform swazzles every JAR and class again.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
open class SwazzlingRulesCleanerTask : GradleTask() {

    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        // get() fails when no manager was set on the property before the task ran.
        smartSwazzlingManagerProperty.get().deleteSwazzlingRules()
    }
}
