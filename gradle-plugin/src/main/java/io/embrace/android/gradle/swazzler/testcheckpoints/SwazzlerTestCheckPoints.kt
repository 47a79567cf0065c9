/*
 * A key-value recorder whose exception() default goes through addPropertyItem, so implementations
 * supply only setProperty and addPropertyItem.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Records what the plugin did, for the plugin's own tests.
 */
interface SwazzlerTestCheckPoints {
    fun setProperty(key: String, value: String)

    fun addPropertyItem(key: String, value: String)

    /**
     * Records the exception under the "exceptions" key.
     */
    fun exception(e: Throwable) = addPropertyItem("exceptions", e.toString())
}
