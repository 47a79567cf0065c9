/*
 * Holds the ProjectType values and a stateless object that chooses one from the build's symbols
 * directory and the Android extension's external native build paths.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.file.Directory

/**
 * The kind of app project, which decides smart defaults such as NDK support.
 */
enum class ProjectType {
    UNITY,
    NATIVE,
    OTHER
}

object ProjectTypeVerifier {
    /**
     * UNITY when Unity symbols were found, NATIVE when the app builds native code with CMake or
     * ndk-build, OTHER otherwise.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getProjectType(
        symbolsDir: Directory?,
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension
    ): ProjectType = when {
        // This case is checked first, so a project that has both a symbols directory and a CMake
        // path counts as UNITY.
        symbolsDir != null -> ProjectType.UNITY
        androidExtension.externalNativeBuild.cmake.path != null ||
            androidExtension.externalNativeBuild.ndkBuild.path != null -> ProjectType.NATIVE
        else -> ProjectType.OTHER
    }
}
