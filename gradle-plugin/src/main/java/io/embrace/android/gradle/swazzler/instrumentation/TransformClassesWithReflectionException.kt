package io.embrace.android.gradle.swazzler.instrumentation

/**
 * Thrown when AGP's transformClassesWith method cannot be found by reflection, so the variant
 * cannot be instrumented.
 */
class TransformClassesWithReflectionException(message: String) : RuntimeException(message)
