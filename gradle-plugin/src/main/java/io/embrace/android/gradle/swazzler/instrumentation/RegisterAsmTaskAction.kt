/*
 * Per-variant Gradle action that prepares ASM swazzling. First it sets frames computation for
 * instrumented methods only, then registers SwazzleAsmClassVisitorFactory with an
 * AsmTasksConfiguration built from the project, extension and variant. After that it registers the
 * MOSHI known-issue build service. All version-specific work goes through AsmCompatibilityHelper.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * This action should call out to the client once agp has created a variant but prior to its use.
 */
@Suppress("UnstableApiUsage")
internal class RegisterAsmTaskAction(
    private val project: Project,
    private val scope: InstrumentationScope,
    private val swazzlerExtension: SwazzlerExtension
) : Action<Variant> {

    override fun execute(variant: Variant) {
        project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")
        // This call is outside the try, so any reflection failure while setting the frames mode
        // propagates and ends the action before any transform is registered.
        AsmCompatibilityHelper.setAsmFramesComputationMode(variant, FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS)
        project.logger.debug("Asm frames computation mode successfully set to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}")
        try {
            AsmCompatibilityHelper.transformClassesWith(
                variant,
                scope,
                project,
                AsmTasksConfiguration(project, swazzlerExtension, variant)
            )
            project.logger.debug("Asm transformClassesWith successfully called.")

            try {
                // Reached only after transformClassesWith returns normally; any Throwable here is
                // logged at debug and swallowed, so a failure here does not undo the transform.
                registerKnownIssueBuildService(
                    project,
                    KnownIssuesBuildService.KnownIssueType.MOSHI
                )
            } catch (t: Throwable) {
                project.logger.debug("An exception was thrown while registering for buildFinished for known issues", t)
            }
        } catch (e: TransformClassesWithReflectionException) {
            project.logger.warn("There was a reflection issue while performing ASM bytecode transformation.\nThis shouldn't affect build output.", e)
        }
    }
}
