/*
 * The Clock implementation backed by System.currentTimeMillis.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The wall clock of this machine.
 */
class SystemClock : Clock {
    override fun now(): Long = System.currentTimeMillis()
}
