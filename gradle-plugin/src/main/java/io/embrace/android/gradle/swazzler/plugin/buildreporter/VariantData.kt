/*
 * Carries one variant's build-report data, which Gson serializes under the short keys given in
 * each @SerializedName; the class is also java.io.Serializable.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every scalar defaults to null, while exceptions and tasks start empty and mutable so entries can
 * be appended later; the linked set keeps insertion order and drops entries equal to ones already
 * present.
 */
data class VariantData(
    @field:SerializedName("vn")
    val variantName: String? = null,

    @field:SerializedName("aid")
    val appId: String? = null,

    @field:SerializedName("bid")
    val buildId: String? = null,

    @field:SerializedName("av")
    val appVersion: String? = null,

    @field:SerializedName("e")
    val exceptions: MutableList<String> = arrayListOf(),

    @field:SerializedName("t")
    val embraceTasks: MutableSet<TaskData> = linkedSetOf(),
) : Serializable
