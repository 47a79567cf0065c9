package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

/**
 * Contains information about the different phases of gradle.
 */
class DefaultGradlePhaseInfo : GradlePhaseInfo {
  /**
   * Starts false and, once set, never goes back, since nothing here resets it.
   */
  private var configurationPhaseRan: Boolean = false

  /**
   * Make sure you call this method on project#afterEvaluate to guarantee the configuration phase already ran.
   */
  override fun didConfigurationPhaseRan(): Boolean {
    return configurationPhaseRan
  }

  /**
   * Makes the object aware that the gradle's configuration phase already ran.
   */
  override fun onConfigurationPhaseRan() {
    configurationPhaseRan = true
  }
}
