/*
 * Satisfies SwazzlerTestCheckPoints by discarding every key and value, including those that
 * exception() passes on.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Used when test checkpoints are disabled: records nothing.
 */
internal class NoOpTestCheckpoints : SwazzlerTestCheckPoints {
    override fun setProperty(key: String, value: String) = Unit

    override fun addPropertyItem(key: String, value: String) = Unit
}
