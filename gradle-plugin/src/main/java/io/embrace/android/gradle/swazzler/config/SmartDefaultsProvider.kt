package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.util.ProjectType

/**
 * Defaults chosen from the project when the user did not set a value.
 */
object SmartDefaultsProvider {
    /**
     * Unity and native projects ship native code, so NDK support is on for them.
     */
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean =
        projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE
}
