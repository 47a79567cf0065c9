/*
 * Wraps Gradle's own version type so plugin code can compare the running Gradle against fixed
 * release thresholds. The named objects hold fixed versions, while CURRENT reads the running
 * version. isBelow is the exact negation of isAtLeast, so a running version equal to a threshold
 * counts as at least that threshold.
 */
package io.embrace.android.gradle.swazzler.util

@Suppress("MemberVisibilityCanBePrivate")
public open class GradleVersion internal constructor(
    internal val version: org.gradle.util.GradleVersion,
) : Comparable<GradleVersion> {
    /**
     * Ordering comes entirely from Gradle's own version comparison.
     */
    override fun compareTo(other: GradleVersion): Int {
        return version.compareTo(other.version)
    }

    public object GRADLE_6_2 : GradleVersion(org.gradle.util.GradleVersion.version("6.2"))

    public object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))

    public object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))

    public object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))

    public object GRADLE_7_4 : GradleVersion(org.gradle.util.GradleVersion.version("7.4"))

    public object GRADLE_7_6 : GradleVersion(org.gradle.util.GradleVersion.version("7.6"))

    public object GRADLE_8_0 : GradleVersion(org.gradle.util.GradleVersion.version("8.0"))

    public object GRADLE_8_4 : GradleVersion(org.gradle.util.GradleVersion.version("8.4"))

    /**
     * A class rather than an object, so each instance reads the running version when it is
     * constructed.
     */
    public class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())

    public companion object {
        /**
         * For example, when running Gradle 7.4, isAtLeast(GRADLE_7_4) is true and
         * isBelow(GRADLE_7_4) is false.
         */
        @JvmStatic
        public fun isAtLeast(version: GradleVersion): Boolean = CURRENT() >= version

        @JvmStatic
        public fun isBelow(version: GradleVersion): Boolean = !isAtLeast(version)
    }
}
