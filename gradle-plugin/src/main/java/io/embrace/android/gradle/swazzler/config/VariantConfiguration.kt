package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import java.io.Serializable

/**
 * One variant's Embrace configuration, as read from its embrace-config.json.
 */
data class VariantConfiguration(
    val appId: String?,
    val apiToken: String?,
    val ndkEnabled: Boolean?,
    val sdkConfig: String?,
    val unityConfig: UnityConfig?,
    val variantName: String?,
    val variantVersion: String?
) : Serializable
