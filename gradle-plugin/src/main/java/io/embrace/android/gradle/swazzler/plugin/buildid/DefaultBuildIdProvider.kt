/*
 * Keeps one generated build ID per variant name in a concurrent map.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Default implementation of the  BuildIdProvider.
 */
open class DefaultBuildIdProvider : BuildIdProvider {
    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)
    private val buildIdsForVariants = ConcurrentHashMap<String, String>() // variant name to build id

    override fun getBuildIdFor(variantName: String): String {
        // computeIfAbsent runs the generator only for a variant with no entry, so repeat calls
        // return the same ID and log once.
        return buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    override fun getAllBuildIds(): ConcurrentHashMap<String, String> {
        // Returns the live map itself, so callers see later additions.
        return buildIdsForVariants
    }
}
