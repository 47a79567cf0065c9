package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * An interface that reports build events from different sources
 */
interface BuildReporter {

    fun reportBuildData(buildData: BuildData)

    /**
     * No-op by default, so implementers override it only when needed.
     */
    fun configureTask(task: Task) = Unit

    fun onException(exception: Exception)

    /**
     * The variant may be null.
     */
    fun onException(variant: String?, exception: Exception)

    fun onBreadcrumb(breadcrumb: String)
}
