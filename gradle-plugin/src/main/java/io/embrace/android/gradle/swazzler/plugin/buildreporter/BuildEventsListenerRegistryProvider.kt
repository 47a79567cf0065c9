/*
 * Wraps Gradle's injected BuildEventsListenerRegistry so that callers test for null instead of
 * handling an exception.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Created with ObjectFactory.newInstance, so Gradle injects its listener registry.
 */
abstract class BuildEventsListenerRegistryProvider {
    @get:Inject
    protected abstract val registry: BuildEventsListenerRegistry

    /**
     * The registry, or null when this Gradle has none to inject.
     */
    val buildEventsListenerRegistry: BuildEventsListenerRegistry?
        get() = try {
            // Reading the injected getter may throw a RuntimeException, which is caught here.
            registry
        } catch (e: RuntimeException) {
            null
        }
}
