/*
 * A Gradle extension built with the injected ObjectFactory. Its single Property holds the
 * checkpoints recorder and has no value until one is set.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Holds the project's test checkpoints.
 */
abstract class TestCheckpointsExtension @Inject constructor(objectFactory: ObjectFactory) {
    val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objectFactory.property(SwazzlerTestCheckPoints::class.java)
}
