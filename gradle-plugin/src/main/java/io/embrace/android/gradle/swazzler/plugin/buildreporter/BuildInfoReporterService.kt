/*
 * Collects timing and outcome data for a Gradle build and sends it when the service is closed.
 * Gradle passes each task finish event to onFinish, which records when the first event arrived,
 * notes the first failure and turns tasks recognized by name into TaskMetadata. All of this goes
 * into a lazily created BuildCheckpoints, which also receives exceptions and breadcrumbs from
 * other reporters. On close, the finish time is recorded, the static build data is merged with the
 * configuration-phase flag and the collected dynamic data, and the result goes to the injected
 * BuildDataSender.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

public abstract class BuildInfoReporterService : BuildService<BuildInfoReporterService.Params>,
    AutoCloseable, OperationCompletionListener, BuildReporter {
    /**
     * Stays null until the first finish event and is set only once after that.
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    /**
     * These are name fragments matched with contains, in list order. The text after the fragment
     * is the variant, so "ndkUploadTaskRelease" gives variant "Release".
     */
    @VisibleForTesting
    public val embraceTasks: List<String> = listOf(
        "injectEmbraceResources",
        "deobfuscationMappingCompressionTask",
        "deobfuscationMappingUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor"
    )

    /**
     * Once this becomes true it stays true, so later task results are no longer checked.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed: Boolean = false

    public interface Params : BuildServiceParameters {
        public val buildStaticData: Property<BuildData>
        public val dependencyInjectionProvider: Property<DependencyInjectionProviderBuildService>
        public fun getIsCollectBuildDataDisabled(): Property<Boolean>
        public val didGradleConfigurationPhaseRan: Property<Boolean>
        public fun getIsTesting(): Property<Boolean>
    }

    /**
     * Lazy, so the parameters are read on first use rather than while Gradle builds the service.
     */
    private val buildCheckpoints: BuildCheckpoints by lazy {
        initializeBuildCheckpoints()
    }

    private val clock: Clock by lazy {
        initializeClock()
    }

    override fun configureTask(task: Task) {}

    override fun close() {
        // Even when collection is disabled, recorded exceptions still cause a report.
        if (!shouldReportData()) {
            return
        }

        // The finish time has to be recorded before the dynamic data is collected so that it is
        // included.
        buildCheckpoints.onBuildFinished(clock.now())
        parameters.buildStaticData.also {
            if (it.isPresent) {
                val buildData = it.get().copy(gradleConfigurationPhaseRan =
                parameters.didGradleConfigurationPhaseRan.get())
                this.reportBuildData(buildCheckpoints.collectBuildDynamicData(buildData))
            }
        }
    }

    override fun onFinish(event: FinishEvent?) {
        // Task events are ignored when collection is disabled. Exceptions and breadcrumbs are
        // still recorded.
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }

        event?.let { finishEvent ->
            determineFirstTaskExecution(finishEvent)
            determineIfFailure(finishEvent)
            buildEmbraceTaskMetadata(finishEvent)?.let {
                buildCheckpoints.onTaskEvent(it)
            }
        }
    }

    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    override fun onException(variant: String?, exception: Exception) {
        // A null variant gives a null descriptor. Otherwise the app id is looked up in the static
        // build data, which must have a value.
        val variantDescriptor = variant?.let { VariantDescriptor(it, parameters.buildStaticData.get().getAppIdFor(variant)) }
        buildCheckpoints.onException(variantDescriptor, exception)
    }

    override fun onBreadcrumb(breadcrumb: String) {
        buildCheckpoints.onBreadcrumb(breadcrumb)
    }

    private fun shouldReportData(): Boolean {
        return !parameters.getIsCollectBuildDataDisabled().get() ||
                !buildCheckpoints.getExceptions().isNullOrEmpty()
    }

    /**
     * The ASM transform check runs first, then the old transform check, then the named Embrace
     * tasks. The first non-null result wins.
     */
    private fun buildEmbraceTaskMetadata(event: FinishEvent): TaskMetadata? =
        handleAsmTransformTask(event) ?: handleOldTransformTask(event) ?:
        handleNonTransformEmbraceTask(event)

    private fun handleNonTransformEmbraceTask(event: FinishEvent): TaskMetadata? {
        val taskName = event.descriptor.name
        // The recorded task name is the matched fragment, not the full task name. For example,
        // "cleanEmbraceProjectForDebug" is stored as "cleanEmbraceProjectFor" with variant
        // "Debug".
        return embraceTasks.firstOrNull { taskName.contains(it) }?.let {
            val variantName = taskName.substringAfter(it)
            val appId = parameters.buildStaticData.get().getAppIdFor(variantName)
            val startTime = event.result.startTime
            val endTime = event.result.endTime
            val result = TaskMetadataResult.build(event)
            return TaskMetadata(it, variantName, appId, startTime, endTime, result)
        }
    }

    private fun handleOldTransformTask(event: FinishEvent): TaskMetadata? =
    if (isOldTransformTask(event)) {
        val taskName = event.descriptor.name
        // 30 is the length of "transformClassesWithswazzleFor". The search ignores case, so
        // "transformClassesWithSwazzleForDebug" gives variant "Debug".
        val indexVariantNameStart = taskName.lastIndexOf("transformClassesWithswazzleFor", ignoreCase = true) + 30
        val variantName = taskName.substring(indexVariantNameStart)
        val appId = parameters.buildStaticData.get().getAppIdFor(variantName)
        val startTime = event.result.startTime
        val endTime = event.result.endTime
        val result = TaskMetadataResult.build(event)
        TaskMetadata(taskName, variantName, appId, startTime, endTime, result)
    } else {
        null
    }

    private fun handleAsmTransformTask(event: FinishEvent): TaskMetadata? =
    if (isAsmTransformTask(event)) {
        val taskName = event.descriptor.name

        // 9 is the length of "transform". The variant is the text between "transform" and
        // "ClassesWithAsm", so "transformReleaseClassesWithAsm" gives "Release".
        val indexVariantNameStart = taskName.lastIndexOf("transform") + 9
        val indexVariantNameEnd = taskName.lastIndexOf("ClassesWithAsm")


        val variantName = taskName.substring(indexVariantNameStart, indexVariantNameEnd)
        val appId = parameters.buildStaticData.get().getAppIdFor(variantName)
        val startTime = event.result.startTime
        val endTime = event.result.endTime
        val result = TaskMetadataResult.build(event)
        TaskMetadata(taskName, variantName, appId, startTime, endTime, result)
    } else {
        null
    }

    private fun isOldTransformTask(event: FinishEvent): Boolean {
        val taskName = event.descriptor.name
        return taskName.contains("transformClassesWithswazzleFor", ignoreCase = true)
    }

    private fun isAsmTransformTask(event: FinishEvent): Boolean {
        val taskName = event.descriptor.name
        return taskName.contains("transform", ignoreCase = true) &&
                event.descriptor.name.endsWith("ClassesWithAsm", ignoreCase = true)
    }

    /**
     * Open so that tests can supply their own checkpoints. It passes the disabled and testing
     * flags as they were when first read.
     */
    protected open fun initializeBuildCheckpoints(): BuildCheckpoints =
        BuildCheckpoints(
            parameters.getIsCollectBuildDataDisabled().get(),
            parameters.getIsTesting().get()
        )

    protected open fun initializeClock(): Clock = SystemClock()

    /**
     * The sender's success flag is discarded, so a failed upload does not change the build's
     * outcome.
     */
    public override fun reportBuildData(buildData: BuildData) {
        parameters.dependencyInjectionProvider.get().buildDataSender.sendBuildData(buildData)
    }

    private fun determineIfFailure(event: FinishEvent) {
        if (!hasAnyTaskFailed) {
            var hasTaskFailed = false

            // Skipped and successful results count as not failed. Any other result counts as a
            // failure, so onTaskFailed is called at most once per build.
            when (event.result) {
                /** The task is skipped therefore no attempt was made to execute it. */
                is TaskSkippedResult -> hasTaskFailed = false
                is TaskSuccessResult -> hasTaskFailed = false
                else -> {
                    buildCheckpoints.onTaskFailed()
                    hasTaskFailed = true
                }
            }

            hasAnyTaskFailed = hasTaskFailed
        }
    }

    private fun determineFirstTaskExecution(
        event: FinishEvent
    ) {
        if (firstTaskExecutionTime == null) {
            // This is the clock time when the first finish event arrived, not that task's own
            // start time.
            val timestamp = clock.now()
            firstTaskExecutionTime = timestamp
            buildCheckpoints.onFirstTaskStartedExecution(timestamp)
        }
    }
}
