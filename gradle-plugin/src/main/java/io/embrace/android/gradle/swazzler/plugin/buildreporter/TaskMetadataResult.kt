/*
 * Turns a Gradle tooling FinishEvent for a task into plain flags saying whether it ran, whether it
 * succeeded, why it ran, and whether its output came from the cache.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

data class TaskMetadataResult(
    val didExecute: Boolean,
    val finishedSuccessfully: Boolean,
    val skippedMessage: String? = null,
    val executionReasons: List<String> = listOf(),
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult {
            val result = event.result
            val skipped = result is TaskSkippedResult
            // A skipped task counts as a success, while a failed execution gives false.
            val finishedSuccessfully = skipped || (result is TaskExecutionResult && result is TaskSuccessResult)
            val executed = result is TaskExecutionResult
            // For a skipped result this gives didExecute false and finishedSuccessfully true, with
            // empty executionReasons.
            val didExecute = executed && !skipped
            val skippedMessage = if (skipped) (result as TaskSkippedResult).skipMessage else null
            // Null reasons from the tooling API become an empty list, so this field is never null.
            val executionReasons = if (executed) (result as TaskExecutionResult).executionReasons ?: emptyList() else emptyList()
            // This stays null for non-success results, which keeps "not applicable" separate from
            // false.
            val isFromCache = if (result is TaskSuccessResult) result.isFromCache else null
            return TaskMetadataResult(didExecute, finishedSuccessfully, skippedMessage, executionReasons, isFromCache)
        }
    }
}
