package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * @param directive a [Map] of opaque keys and values that make up this directive
 */
data class SwazzleDirective(val directive: Map<String, Any>)
