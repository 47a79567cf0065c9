package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import java.io.Serializable
import java.util.regex.Pattern

/**
 * Abstraction for skip list management.
 *
 * @property skipList list of strings to skip
 * @property kind the descriptor for the skip list
 */
class SwazzleFilter(internal val skipList: List<String>, private val kind: Kind) : Serializable {
    /**
     * Specifies the Kind of Swazzling Filter.
     */
    enum class Kind(internal val desc: String) {
        JAR("jar"),
        CLASS("class")
    }

    /**
     * Patterns compile once, on the first shouldSkip call. An invalid regex throws
     * PatternSyntaxException there, not in the constructor.
     */
    private val skipPatterns = lazy { buildPatternListOfRegex(skipList, kind.desc) }

    fun shouldSkip(name: String): Boolean {
        for (skipPattern in skipPatterns.value) {
            val skipMatcher = skipPattern.matcher(name)

            // find() matches anywhere in the name, so an unanchored pattern skips every name that
            // contains it.
            if (skipMatcher.find()) {
                Logger.newLogger(SwazzleFilter::class.java).info("Skipping swazzling for {${kind.desc}=$name} since it matched {regex=${skipPattern.pattern()}}")
                return true
            }
        }
        // The first matching pattern wins. An empty skip list never skips.
        return false
    }

    /**
     * Build list of compiled regex from a collection of strings
     *
     * @param regexList regexes to compile
     * @param desc description for logging
     * @return List<Pattern>
     */
    private fun buildPatternListOfRegex(regexList: List<String>, desc: String): List<Pattern> {
        val patterns = mutableListOf<Pattern>()
        val logger = Logger.newLogger(SwazzleFilter::class.java)

        for (p in regexList) {
            logger.info("Found $desc {$p} regex to skip swazzling ")
            patterns.add(Pattern.compile(p))
        }

        return patterns
    }
}
