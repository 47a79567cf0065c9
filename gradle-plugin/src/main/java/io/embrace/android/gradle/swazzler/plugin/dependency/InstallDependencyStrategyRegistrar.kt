/*
 * Implemented by strategy companions, so a caller can register each rule against a
 * ComponentMetadataHandler without knowing its module coordinates.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Registers a strategy's component metadata rule; [dependencyVersion] is the version of the
 * Embrace module the rule adds, the same as the core SDK's.
 */
interface InstallDependencyStrategyRegistrar {
    fun register(component: ComponentMetadataHandler, dependencyVersion: String)
}
