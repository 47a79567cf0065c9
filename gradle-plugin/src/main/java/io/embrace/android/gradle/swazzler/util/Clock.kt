/*
 * One method returning milliseconds; SystemClock supplies the real time.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The source of the current time, in milliseconds since the epoch.
 */
interface Clock {
    fun now(): Long
}
