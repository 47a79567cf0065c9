/*
 * The plugin calls onConfigurationPhaseRan from afterEvaluate, and the reporter service later
 * queries didConfigurationPhaseRan through a provider.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

/**
 * Tells whether Gradle's configuration phase ran in this build (it does not when the
 * configuration cache is reused).
 */
interface GradlePhaseInfo {
    fun didConfigurationPhaseRan(): Boolean

    fun onConfigurationPhaseRan()
}
