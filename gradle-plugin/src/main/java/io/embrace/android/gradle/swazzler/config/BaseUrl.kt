/*
 * Normalizes a symbol store host string into the base for upload URLs.
 */
package io.embrace.android.gradle.swazzler.config

/**
 * The base URL that upload endpoints are appended to: the host URL without trailing slashes,
 * with "https://" put in front when it names no scheme. For example "localhost:8080/" gives
 * "https://localhost:8080", and "http://127.0.0.1:8080" stays as it is.
 */
fun getBaseUrl(symbolStoreHostUrl: String): String {
    // Whitespace is trimmed before slashes, so a value with surrounding spaces and a trailing
    // slash loses both. trimEnd drops every trailing slash, so "host//" ends with no slash.
    val url = symbolStoreHostUrl.trim().trimEnd('/')
    return if (url.contains("://")) url else "https://$url"
}
