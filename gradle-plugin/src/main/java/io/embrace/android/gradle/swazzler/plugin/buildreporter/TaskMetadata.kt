/*
 * Pairs one task's timing, variant and app id with the outcome computed by TaskMetadataResult.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

data class TaskMetadata(
    val taskName: String,
    val variant: String,
    val appId: String,
    val startTime: Long,
    val endTime: Long,
    val metadataResult: TaskMetadataResult
)
