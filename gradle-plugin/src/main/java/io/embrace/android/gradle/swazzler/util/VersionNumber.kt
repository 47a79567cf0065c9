/*
 * Parses and orders version strings. Equality and hashing follow compareTo, so "7.0" equals
 * "7.0.0".
 */
package io.embrace.android.gradle.swazzler.util

/**
 * A version of the form major[.minor[.micro]][-qualifier], e.g. "7.0.4" or "8.0.0-alpha01".
 * Missing parts count as 0, and a version with a qualifier sorts below the same version without
 * one. Text that does not start with a number parses to [UNKNOWN] (0.0.0).
 */
class VersionNumber private constructor(
    val major: Int,
    val minor: Int,
    val micro: Int,
    val qualifier: String?
) : Comparable<VersionNumber> {

    /**
     * Major, minor and micro are compared in turn, and the qualifier decides only when all three
     * tie. Qualifiers are compared as plain strings, so "alpha10" sorts below "alpha9".
     */
    override fun compareTo(other: VersionNumber): Int = compareValuesBy(
        this, other, { it.major }, { it.minor }, { it.micro }
    ).takeIf { it != 0 } ?: when {
        qualifier == other.qualifier -> 0
        // A release sorts above its qualified form: "8.0.0" is greater than "8.0.0-alpha01".
        qualifier == null -> 1
        other.qualifier == null -> -1
        else -> qualifier.compareTo(other.qualifier)
    }

    override fun equals(other: Any?): Boolean = other is VersionNumber && compareTo(other) == 0

    override fun hashCode(): Int = listOf(major, minor, micro, qualifier).hashCode()

    override fun toString(): String = "$major.$minor.$micro" + (qualifier?.let { "-$it" } ?: "")

    companion object {
        private val PATTERN = Regex("""^(\d+)(?:\.(\d+))?(?:\.(\d+))?(?:[-.](.+))?$""")

        @JvmField
        val UNKNOWN = VersionNumber(0, 0, 0, null)

        @JvmStatic
        fun parse(version: String): VersionNumber {
            val match = PATTERN.matchEntire(version.trim()) ?: return UNKNOWN
            // Unmatched optional groups destructure to empty strings, which the lines below turn
            // into 0 and null.
            val (major, minor, micro, qualifier) = match.destructured
            return VersionNumber(
                major.toInt(),
                minor.toIntOrNull() ?: 0,
                micro.toIntOrNull() ?: 0,
                qualifier.ifEmpty { null }
            )
        }
    }
}
