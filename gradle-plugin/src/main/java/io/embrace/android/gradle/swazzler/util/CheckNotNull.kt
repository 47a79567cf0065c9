package io.embrace.android.gradle.swazzler.util

/**
 * Returns the value, or throws IllegalStateException naming the missing type when it is null.
 */
inline fun <reified T : Any> checkNotNull(value: T?): T =
    value ?: throw IllegalStateException("Required value of type ${T::class.java.name} was null.")
