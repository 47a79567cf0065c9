/*
 * An open wrapper over the System lookups, so subclasses can override both methods to return other
 * values.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * Reads the JVM's system properties and the process environment; null when a value is not set.
 */
open class SystemWrapper {
    open fun getProperty(key: String): String? = System.getProperty(key)

    open fun getenv(name: String): String? = System.getenv(name)
}
