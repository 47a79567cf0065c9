/*
 * Recognizes build failures whose text mentions an unsupported class file major version or a
 * Record needing ASM, and rethrows them as a SwazzlerException. The exception carries upgrade or
 * downgrade advice plus the stored stacktrace. Matching is a case-insensitive substring check, and
 * performAction always throws.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

class MoshiIssue : KnownIssueListener() {

    override val name = "Moshi MultiRelease-jar Issue"

    /**
     * For example, "unsupported class file major version 61" matches through the first check
     * whatever its case.
     */
    override fun isKnownIssue(failure: String): Boolean = failure.contains("Unsupported class file major version", ignoreCase = true) ||
        failure.contains("Record requires ASM", ignoreCase = true)

    /**
     * Always throws, so control never returns to the caller here.
     */
    override fun performAction(): Unit = throw SwazzlerException(
        "AGP was unable to transform all jars correctly. This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.\n" +
            "Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905\n" +
            "Please follow any of these suggestions:\n" +
            "\t- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes\n" +
            "\t- find any library that usees multi-release JARs and downgrade it to an older version if possible\n" +
            "Stacktrace:\n$originalStacktrace",
    )
}
