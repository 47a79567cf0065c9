/*
 * Each subclass fixes one Embrace artefact under a shared group and leaves only the version to the
 * caller, e.g. Fcm(v) gives io.embrace:embrace-android-fcm:v.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

/**
 * Coordinates of the Embrace SDK modules the plugin installs.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {
    /**
     * group:artefact:version, the notation Gradle's dependency handler takes.
     */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    /**
     * A null version becomes empty, so the notation ends with nothing after its last colon.
     */
    class Core(version: String? = null) : EmbraceDependencyMetadata(GROUP, "embrace-android-sdk", version.orEmpty())

    class OkHttp(version: String) : EmbraceDependencyMetadata(GROUP, "embrace-android-okhttp3", version)

    class Fcm(version: String) : EmbraceDependencyMetadata(GROUP, "embrace-android-fcm", version)

    class Compose(version: String) : EmbraceDependencyMetadata(GROUP, "embrace-android-compose", version)

    private companion object {
        const val GROUP = "io.embrace"
    }
}
