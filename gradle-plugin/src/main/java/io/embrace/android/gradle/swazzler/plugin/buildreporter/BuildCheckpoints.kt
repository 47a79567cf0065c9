/*
 * Collects build checkpoints in memory as a tree: build-wide flags, exceptions and breadcrumbs,
 * then one entry per variant holding that variant's exceptions and task states. Event callbacks
 * fill the tree, creating variant and task entries the first time they are named. When checkpoints
 * are disabled, the event methods that return Boolean record nothing and return false, while the
 * timestamp and flag setters still write. With testing enabled and a writer supplied, each
 * recorded event appends the whole tree as JSON. collectBuildDynamicData copies the finished state
 * into a BuildData.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import java.util.Collections

/**
 * Store build metadata checkpoint when the build finished successfully or not.
 * This metadata could be used to get a view of the build behavior according to the build status.
 */
class BuildCheckpoints(
    private val checkpointsDisabled: Boolean = false,
    private val isTestingEnabled: Boolean = false,
    private val writer: FileWriter? = null
) {

    /**
     * Store the state of all variants and tasks.
     */
    private var checkpoints: Checkpoints

    /**
     * Serializes the checkpoints to JSON.
     */
    private val gson: Gson by lazy {
        // Default Gson with no pretty printing, built on first toJson call.
        GsonBuilder() .create()
    }

    /**
     * Records the state of a task.
     */
    fun onTaskEvent(taskMetadata: TaskMetadata): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        // Creates the variant entry (with this event's appId) and the task entry if either is
        // missing, then overwrites the task's fields.
        checkpoints.addTaskEvent(taskMetadata)

        safelyWriteToDisk()

        return true
    }

    fun onException(exception: Exception): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addException(exception)

        safelyWriteToDisk()


        return true
    }

    fun onException(variantDescriptor: VariantDescriptor?, exception: Exception): Boolean {
        if (checkpointsDisabled) {
            return false
        }

        // A null descriptor files the exception at build level through the other overload, which
        // already writes once; the write below then runs as well.
        if (variantDescriptor == null) {
            onException(exception)
        } else {
            checkpoints.addException(variantDescriptor, exception)
        }

        safelyWriteToDisk()


        return true
    }


    /**
     * Not gated by checkpointsDisabled and never writes to disk, like the three setters below; the
     * value shows only in a later write or in collectBuildDynamicData.
     */
    fun onTaskFailed() {
        checkpoints.buildFailed = true
    }

    fun onFirstTaskStartedExecution(timestamp: Long) {
        checkpoints.buildStartedTime = timestamp
    }

    fun onMetadataRequestId(id: String) {
        checkpoints.metadataRequestId = id
    }

    fun onBuildFinished(timestamp: Long) {
        checkpoints.buildEndTime = timestamp
    }

    fun onBreadcrumb(warning: String): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addBreadcrumb(warning)

        safelyWriteToDisk()
        return true
    }

    /**
     * Mutates and returns the BuildData passed in; the lists are appended to, so calling twice on
     * the same object duplicates exceptions, breadcrumbs and tasks.
     */
    fun collectBuildDynamicData(buildData: BuildData): BuildData {

        buildData.buildFailed = checkpoints.buildFailed
        buildData.buildStartedTime = checkpoints.buildStartedTime
        buildData.buildEndTime = checkpoints.buildEndTime
        buildData.generalExceptions.addAll(getExceptions())

        buildData.generalBreadcrumbs.addAll(getBreadcrumbs())

        // Variants are matched by name ignoring case, e.g. a checkpoint for "Release" fills
        // metadata named "release"; a variant with no match, or a null variantMetadata list, is
        // dropped.
        checkpoints.variantsCheckpoints.forEach { variantCheckpoints ->
            val variantMetadata = buildData.variantMetadata?.find { variantData ->
                variantData.variantName.equals(
                    variantCheckpoints.variantName, ignoreCase = true
                )
            }

            if (variantMetadata != null) {
                variantMetadata.exceptions.addAll(variantCheckpoints.exceptions)
                // Each private TaskCheckpoint is copied field by field into a TaskData, so callers
                // get values rather than the live checkpoint objects.
                variantMetadata.embraceTasks.addAll(variantCheckpoints.embraceTasks.map {
                    it.run {
                        TaskData(
                            it.taskName,
                            it.startTime,
                            it.endTime,
                            it.registered,
                            it.configured,
                            it.executed,
                            it.finishedSuccessfully,
                            it.skippedMessage,
                            it.executionReasons,
                            it.isFromCache
                        )
                    }
                })
            }
        }

        return buildData
    }

    fun toJson(): String {
        return gson.toJson(checkpoints)
    }

    /**
     * Returns null only when the variant is unknown; for a known variant, getTaskCheckpoint adds
     * an empty entry for an unseen task name, so the test getters below can grow the state.
     */
    private fun findTaskCheckpoint(variantName: String, taskName: String): TaskCheckpoint? =
        checkpoints.getVariantCheckpoint(variantName)?.getTaskCheckpoint(taskName)


    @VisibleForTesting
    fun getAppId(variantName: String): String? = checkpoints.getVariantCheckpoint(variantName)?.appId

    @VisibleForTesting
    fun isTaskRegistered(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.registered

    @VisibleForTesting
    fun isTaskConfigured(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.configured

    @VisibleForTesting
    fun isTaskExecuted(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.executed

    @VisibleForTesting
    fun getTaskStarTime(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.startTime

    @VisibleForTesting
    fun getTaskEndTime(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.endTime

    @VisibleForTesting
    fun didTaskFinishedSuccessfully(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.finishedSuccessfully

    @VisibleForTesting
    fun getSkippedMessage(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.skippedMessage

    @VisibleForTesting
    fun getExecutionReasons(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.executionReasons

    @VisibleForTesting
    fun isTaskFromCache(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.isFromCache

    /**
     * True whenever onTaskFailed was never called, even if exceptions were recorded.
     */
    @VisibleForTesting
    fun didBuildFinishedSuccessfully(): Boolean = !checkpoints.buildFailed

    @VisibleForTesting
    fun getFirstTaskStartedExecutionTime(): Long? = checkpoints.buildStartedTime

    @VisibleForTesting
    fun getMetadataRequestId(): String? = checkpoints.metadataRequestId

    /**
     * Read-only view backed by the live list, so entries added later appear in it.
     */
    fun getExceptions(): List<String> = Collections.unmodifiableList(checkpoints.exceptions)

    fun getBreadcrumbs(): List<String> = Collections.unmodifiableList(checkpoints.breadcrumbs)

    /**
     * Writes only when testing is enabled and a writer was supplied. Each write appends the whole
     * state and leaves the writer open for later events. An IOException goes to stderr and is not
     * rethrown, so a failed write never changes the caller's return value.
     */
    private fun safelyWriteToDisk() {
        if(isTestingEnabled) {
            try {
                writer?.also { fileWriter ->
                    fileWriter.write(toJson())
                    fileWriter.flush()
                }
            } catch (exception: IOException) {
                // The message names a fixed file name, not anything taken from the writer.
                System.err.println("Exception for file: checkpoints.txt")
                exception.printStackTrace()
            }
        }
    }

    /**
     * Root of the serialized state; Gson reads these fields by reflection, so renaming one changes
     * the JSON keys.
     */
    private data class Checkpoints(
        val variantsCheckpoints: MutableList<VariantCheckpoint> = mutableListOf(),
        val exceptions: MutableList<String> = mutableListOf(),
        val breadcrumbs: MutableList<String> = mutableListOf(),
        var buildFailed: Boolean = false,
        var buildStartedTime: Long? = null,
        var buildEndTime: Long? = null,
        var metadataRequestId: String? = null
    ) : Serializable {

        /**
         * Called for every task event; a variant's appId is fixed by whichever event or exception
         * first creates it.
         */
        fun addTaskEvent(taskMetadata: TaskMetadata) {
            val taskCheckpoint =
                (getVariantCheckpoint(taskMetadata.variant)
                    ?: createVariantCheckpoint(
                        taskMetadata.variant, taskMetadata.appId
                    ))
                    .getTaskCheckpoint(taskMetadata.taskName)

            // Each event overwrites every field, so the last event for a task wins; a later event
            // with null reasons clears earlier ones.
            taskCheckpoint.startTime = taskMetadata.startTime
            taskCheckpoint.endTime = taskMetadata.endTime
            taskCheckpoint.executed = taskMetadata.metadataResult.didExecute
            taskCheckpoint.finishedSuccessfully = taskMetadata.metadataResult.finishedSuccessfully
            taskCheckpoint.isFromCache = taskMetadata.metadataResult.isFromCache
            taskCheckpoint.executionReasons = taskMetadata.metadataResult.executionReasons
            taskCheckpoint.skippedMessage = taskMetadata.metadataResult.skippedMessage

            // Any task event implies the task was registered and configured, so both flags are
            // forced true.
            taskCheckpoint.registered = true
            taskCheckpoint.configured = true

        }

        fun addException(exception: Exception) {
            exceptions.add(exception.buildFullStacktrace())
        }

        /**
         * If the variant already exists, the descriptor's appId is ignored and the original one is
         * kept.
         */
        fun addException(variantDescriptor: VariantDescriptor, exception: Exception) {
            (getVariantCheckpoint(variantDescriptor.variantName) ?: createVariantCheckpoint(
                variantDescriptor.variantName, variantDescriptor.appId
            )).exceptions.add(exception.buildFullStacktrace())
        }

        /**
         * Captures the exception's printStackTrace output, including its causes, as one string.
         */
        private fun Exception.buildFullStacktrace(): String {
            val sw = StringWriter()
            this.printStackTrace(PrintWriter(sw))
            return sw.toString()
        }

        fun addBreadcrumb(breadcrumbMessage: String) {
            breadcrumbs.add(breadcrumbMessage)
        }

        fun createVariantCheckpoint(variantName: String, appId: String): VariantCheckpoint {
            val variantCheckpoint = VariantCheckpoint(variantName, appId)
            variantsCheckpoints.add(variantCheckpoint)
            return variantCheckpoint
        }

        @VisibleForTesting
        fun getVariantCheckpoint(variantName: String): VariantCheckpoint? {
            // Exact, case-sensitive match, unlike the case-insensitive match in
            // collectBuildDynamicData; "Release" and "release" become two entries here.
            return variantsCheckpoints.find { it.variantName == variantName }
        }
    }

    private data class VariantCheckpoint(
        val variantName: String,
        val appId: String,
        val exceptions: MutableList<String> = mutableListOf(),
        val embraceTasks: MutableSet<TaskCheckpoint> = mutableSetOf()
    ) : Serializable {
        /**
         * Looks up by name and adds a new task only when none matches, so this path keeps at most
         * one entry per task name.
         */
        fun getTaskCheckpoint(taskName: String): TaskCheckpoint {
            return embraceTasks.find { it.taskName == taskName } ?: TaskCheckpoint(taskName).also {
                embraceTasks.add(it)
            }
        }
    }

    /**
     * Fields keep their defaults (0, false, null) until a task event fills them.
     */
    private data class TaskCheckpoint(
        val taskName: String,
        var startTime: Long = 0,
        var endTime: Long = 0,
        var registered: Boolean = false,
        var configured: Boolean = false,
        var executed: Boolean = false,
        var finishedSuccessfully: Boolean = false,
        var skippedMessage: String? = null,
        var executionReasons: List<String>? = null,
        var isFromCache: Boolean? = null
    ) : Serializable


    /**
     * Every instance starts from empty state; nothing is read back from the writer.
     */
    init {
        checkpoints = Checkpoints()
    }
}
