/*
 * The upload service's paths. urlFor prefixes one with the base URL derived from the configured
 * symbol store host; the upload task does this for PROGUARD when no URL is set.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl

/**
 * The paths of the upload service, appended to the base URL built from the symbol store host.
 */
enum class EmbraceEndpoint(val url: String) {
    PROGUARD("/v2/store/mapping"),
    NDK("/v2/store/ndk"),
    SOURCE_MAP("/v2/store/sourcemap"),
    /**
     * OkHttpNetworkService appends this same url field to its own base URL instead of calling
     * urlFor.
     */
    BUILD_DATA("/v2/build-data");

    /**
     * The full URL of this endpoint on the host that [config] names.
     */
    fun urlFor(config: Config): String = getBaseUrl(config.symbolStoreHostUrl) + url
}
