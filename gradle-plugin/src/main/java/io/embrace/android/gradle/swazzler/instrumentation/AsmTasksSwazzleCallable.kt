/*
 * Asks the swazzler extension whether swazzling is disabled for the configured variant's name,
 * logs enabled or disabled at debug level, and returns true when it is disabled.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import java.util.concurrent.Callable

internal class AsmTasksSwazzleCallable(private val configuration: AsmTasksConfiguration) : Callable<Boolean> {

    override fun call(): Boolean {
        val swazzlingDisabled = configuration.swazzlerExtension.isSwazzlingDisabled(configuration.variant.name)
        configuration.project.logger.debug(
            "Swazzling {} for variant={}",
            if (swazzlingDisabled) "disabled" else "enabled",
            configuration.variant.name
        )
        return swazzlingDisabled
    }
}
