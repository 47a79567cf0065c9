/*
 * Records one task's lifecycle for JSON output through Gson, which writes each field under its
 * short SerializedName key, such as "tn" for taskName. Timestamps default to 0, flags to false,
 * and optional details to null.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName

data class TaskData(
    @SerializedName("tn") val taskName: String,
    @SerializedName("st") val startTime: Long = 0,
    @SerializedName("et") val endTime: Long = 0,
    @SerializedName("re") val registered: Boolean = false,
    @SerializedName("co") val configured: Boolean = false,
    @SerializedName("ex") val executed: Boolean = false,
    @SerializedName("fs") val finishedSuccessfully: Boolean = false,
    @SerializedName("sm") val skippedMessage: String? = null,
    @SerializedName("er") val executionReasons: List<String>? = null,
    @SerializedName("fc") val isFromCache: Boolean? = null
)
