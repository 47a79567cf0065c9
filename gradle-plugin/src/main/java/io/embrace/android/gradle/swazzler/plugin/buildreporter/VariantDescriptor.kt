/*
 * Identifies a variant by name and app id; two instances are equal when both fields match.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

data class VariantDescriptor(val variantName: String, val appId: String)
