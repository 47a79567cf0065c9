package io.embrace.android.gradle.swazzler.plugin.buildid

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out one build id per variant for the whole build.
 */
interface BuildIdProvider {
    /**
     * The variant's build id, created on the first call for that variant.
     */
    fun getBuildIdFor(variantName: String): String

    /**
     * Variant name to build id, for every variant asked for so far.
     */
    fun getAllBuildIds(): ConcurrentHashMap<String, String>
}
