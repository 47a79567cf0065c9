/*
 * Built through ObjectFactory, whose injected constructor creates the single property that holds
 * the reporter until something sets it.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Holds the project's [BuildReporter].
 */
abstract class BuildReporterExtension @Inject constructor(objectFactory: ObjectFactory) {
    val buildReporter: Property<BuildReporter> = objectFactory.property(BuildReporter::class.java)
}
