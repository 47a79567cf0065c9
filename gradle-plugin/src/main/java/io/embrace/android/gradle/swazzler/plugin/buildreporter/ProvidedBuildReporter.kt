/*
 * Implements BuildReporter by forwarding every call to the reporter held in a provider, which is
 * resolved again on each call. Both onException overloads pass the provider through
 * GradleCompatibilityHelper.forUseAtConfigurationTime before get(), while onBreadcrumb and
 * reportBuildData call get() on it directly.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.provider.Provider

class ProvidedBuildReporter(
    val delegate: Provider<out BuildReporter>,
) : BuildReporter {
    override fun onException(exception: Exception) =
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().onException(exception)

    override fun onException(variant: String?, exception: Exception) =
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().onException(variant, exception)

    override fun onBreadcrumb(breadcrumb: String) =
        delegate.get().onBreadcrumb(breadcrumb)

    override fun reportBuildData(buildData: BuildData) =
        delegate.get().reportBuildData(buildData)
}
