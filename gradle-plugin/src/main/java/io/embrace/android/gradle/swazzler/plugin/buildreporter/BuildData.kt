/*
 * Holds build and environment metadata as a Gson-serializable, java.io.Serializable record, where
 * every field except the request id is optional or has a default. The var fields for build failure
 * and start and end times, plus the exception and breadcrumb lists, can be updated after
 * construction, so one instance can keep collecting results. getAppIdFor looks up an app id in the
 * per-variant list.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Metadata about a build and its variants, serialized with short Gson keys.
 */
data class BuildData(
    @SerializedName("id") val metadataRequestId: String,
    @SerializedName("v") val variantMetadata: List<VariantData>? = null,
    @SerializedName("sv") val swazzlerVersion: String? = null,
    @SerializedName("gv") val gradleVersion: String? = null,
    @SerializedName("agpv") val agpVersion: String? = null,
    @SerializedName("bc") val isBuildCacheEnabled: Boolean? = null,
    @SerializedName("agpc") val isAgpCacheEnabled: Boolean? = null,
    @SerializedName("cc") val isConfigCacheEnabled: Boolean? = null,
    @SerializedName("ugc") val userGradleCommand: String? = null,
    @SerializedName("gpe") val isGradleParallelExecutionEnabled: Boolean? = null,
    @SerializedName("jvma") val jvmArgs: String? = null,
    @SerializedName("os") val operatingSystem: String? = null,
    @SerializedName("jre") val jreVersion: String? = null,
    @SerializedName("jdk") val jdkVersion: String? = null,
    @SerializedName("be") val buildEnvironment: String? = null,
    @SerializedName("di") val useNewDependencyInstaller: Boolean? = null,
    @SerializedName("asm") val useASM: Boolean? = null,
    @SerializedName("edm") val isEDMEnabled: Boolean? = null,
    @SerializedName("edml") val isEDMLocalFileDependenciesEnabled: Boolean? = null,
    @SerializedName("edmv") val edmVersion: String? = null,
    @SerializedName("cfr") val gradleConfigurationPhaseRan: Boolean = false,
    @SerializedName("bf") var buildFailed: Boolean = false,
    @SerializedName("bst") var buildStartedTime: Long? = null,
    @SerializedName("bet") var buildEndTime: Long? = null,
    @SerializedName("e") val generalExceptions: MutableList<String> = mutableListOf(),
    @SerializedName("b") val generalBreadcrumbs: MutableList<String> = mutableListOf(),
) : Serializable {
    // Matches variant names case-insensitively, so "Release" finds an entry named "release"; if
    // several entries match, the first in list order wins.
    fun getAppIdFor(variant: String): String {
        // Returns an empty string instead of null when the variant list is null or empty, or when
        // no name matches.
        return variantMetadata?.firstOrNull { it.variantName.equals(variant, ignoreCase = true) }?.appId ?: ""
    }
}
