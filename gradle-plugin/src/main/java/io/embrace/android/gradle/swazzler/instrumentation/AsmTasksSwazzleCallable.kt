package io.embrace.android.gradle.swazzler.instrumentation

import java.util.concurrent.Callable

internal class AsmTasksSwazzleCallable<V : Boolean?>(private val outer: AsmTasksConfiguration) : Callable<Boolean> {

    /**
     * Returns true when swazzling is disabled for this variant, not when it is enabled.
     */
    override fun call(): Boolean {
        val swazzlingDisabled = outer.swazzlerExtension.isSwazzlingDisabled(outer.variant.name)
        outer.project.logger.debug(
            "Swazzling {} for variant={}",
            if (swazzlingDisabled) "disabled" else "enabled",
            outer.variant.name
        )
        return swazzlingDisabled
    }
}
