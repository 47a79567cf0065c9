package io.embrace.android.gradle.swazzler.util

import com.android.builder.model.Version

/**
 * Used to determine what version of AGP is currently being used.
 */
internal open class AgpVersion(val version: VersionNumber) : Comparable<AgpVersion> {
    private val currentVersionString: String = retrieveVersionString()

    /**
     * Ordering depends only on the parsed VersionNumber, so 7.2.0 sorts below 8.0.0 and two
     * instances with the same number compare equal.
     */
    override fun compareTo(other: AgpVersion): Int = version.compareTo(other.version)

    /**
     * The version string is looked up once, when this object is first accessed.
     */
    object CURRENT : AgpVersion(VersionNumber.parse(retrieveVersionString()))

    object AGP_8_0_0 : AgpVersion(VersionNumber.parse("8.0.0"))

    object AGP_7_2_0 : AgpVersion(VersionNumber.parse("7.2.0"))

    object AGP_7_1_0 : AgpVersion(VersionNumber.parse("7.1.0"))

    object AGP_7_0_0 : AgpVersion(VersionNumber.parse("7.0.0"))

    object AGP_4_2_2 : AgpVersion(VersionNumber.parse("4.2.2"))

    object AGP_4_2_0 : AgpVersion(VersionNumber.parse("4.2.0"))

    object AGP_4_1_0 : AgpVersion(VersionNumber.parse("4.1.0"))

    object AGP_4_0_0 : AgpVersion(VersionNumber.parse("4.0.0"))

    object AGP_3_6_0 : AgpVersion(VersionNumber.parse("3.6.0"))

    object AGP_3_5_0 : AgpVersion(VersionNumber.parse("3.5.0"))

    object AGP_3_4_0 : AgpVersion(VersionNumber.parse("3.4.0"))

    companion object {
        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean {
            // The comparison is inclusive: with AGP 7.1.0 running, isAtLeast(AGP_7_1_0) is true
            // and isBelow(AGP_7_1_0) is false.
            return CURRENT >= version
        }

        @JvmStatic
        fun isBelow(version: AgpVersion): Boolean {
            return !isAtLeast(version)
        }

        /**
         * Looks up the current version of the Android Gradle Plugin (AGP) via reflection,
         * without linking against the class directly. Returns an empty string if it
         * cannot be determined.
         */
        private fun retrieveVersionString(): String {
            // Reading the field reflectively yields the AGP on the build classpath; runCatching
            // turns any failure, including a missing class, into the fallback.
            return runCatching {
                val versionClass = Class.forName("com.android.Version")
                val versionField = versionClass.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION")
                versionField.get(null) as String
            }.getOrElse {
                runCatching {
                    // Fall back to the AGP version class available at compile time.
                    Version.ANDROID_GRADLE_PLUGIN_VERSION
                }.getOrDefault("")
            }
        }
    }
}
