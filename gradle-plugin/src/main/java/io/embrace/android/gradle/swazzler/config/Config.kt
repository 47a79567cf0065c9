package io.embrace.android.gradle.swazzler.config

/**
 * Configuration parameters for swazzler plugin.
 *
 * Empty or missing arguments fall back to the default values.
 */
class Config(
    // url of symbol store
    symbolStoreHostUrlArg: String? = null,
    // overridden swazzle method suffix
    swazzlerMethodSuffixArg: String? = null
) {
    /**
     * Null and empty strings both fall back to the default. Whitespace-only values are kept.
     */
    val symbolStoreHostUrl = symbolStoreHostUrlArg?.takeIf { it.isNotEmpty() } ?: "https://symbol-store.example"

    /**
     * The escaped dollar sign keeps the suffix literal: "$swazzle".
     */
    val swazzlerMethodSuffix = swazzlerMethodSuffixArg?.takeIf { it.isNotEmpty() } ?: "\$swazzle"
}
