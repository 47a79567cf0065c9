/*
 * For each Android application variant passed to execute, registers three tasks: an Embrace
 * project clean task, a swazzling rules cleaner and a swazzling rules generator. It then wires
 * their order against the project's clean and preBuild tasks and the variant's transform and
 * assemble tasks. The cleaner and the generator receive the same SmartSwazzlingManager through
 * their manager property. An UnknownTaskException raised during this work ends registration for
 * that variant; the exception is logged and passed to the test checkpoints.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * Configuration of all the task needed for swazzling rules.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
internal class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager,
) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(SwazzlingRulesRegistration::class.java)
    /**
     * The extension must already exist when this class is constructed, as
     * SetupTestCheckpoints.setTestCheckpointsExtension creates it; otherwise checkNotNull throws
     * IllegalStateException. The property is read once, here.
     */
    private val testCheckpoints: SwazzlerTestCheckPoints = checkNotNull(
        project.extensions.findByType(TestCheckpointsExtension::class.java)
    )
        .testCheckpoints
        .get()

    /**
     * Runs once per variant, so each variant gets its own set of three tasks.
     */
    @Suppress("LongMethod")
    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")

            // A null configuration means this task needs no extra setup; registerTask combines the
            // prefix with the variant data.
            val embraceProjectCleanTask = registerTask(
                project = project,
                namePrefix = "cleanEmbraceProjectFor",
                variant = AndroidCompactedVariantData.from(variant),
                taskClass = EmbraceProjectCleanTask::class.java,
                configuration = null
            )

            val rulesCleanerTask = registerTask(
                project = project,
                namePrefix = "cleanEmbraceSwazzlingRulesFor",
                variant = AndroidCompactedVariantData.from(variant),
                taskClass = SwazzlingRulesCleanerTask::class.java,
                configuration = { rulesCleanerTask ->
                    rulesCleanerTask.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            val rulesGeneratorTask = registerTask(
                project = project,
                namePrefix = "generateEmbraceSwazzlingRulesFor",
                variant = AndroidCompactedVariantData.from(variant),
                taskClass = SwazzlingRulesGeneratorTask::class.java,
                configuration = { rulesGeneratorTask ->
                    rulesGeneratorTask.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            // Running this task runs clean first, then schedules preBuild and the rules cleaner to
            // run after it.
            embraceProjectCleanTask.configure { task ->
                /**
                 * Have the preBuild task run after this task.
                 */
                task.finalizedBy(project.tryGetTaskProvider("preBuild"))

                /**
                 * Run the task after the clean task.
                 */
                task.dependsOn(project.tryGetTaskProvider("clean"))

                // Whenever the project clean runs, the rules cleaner follows it, even if nothing
                // else requested the cleaner.
                task.finalizedBy(rulesCleanerTask)

                logger.debug("Successfully configured Gradle task: ${embraceProjectCleanTask.name}")
            }

            // The transform task name is built from the capitalized variant name, so variant
            // "debug" gives transformClassesWithSwazzleForDebug.
            rulesCleanerTask.configure { task ->
                /**
                 * Have the transformFooBar task run after this task. For build variant release, this is:
                 *     transformClassesWithSwazzleForRelease
                 */
                task.finalizedBy(project.tryGetTaskProvider("transformClassesWithSwazzleFor${variant.name.capitalize()}"))

                logger.debug("Successfully configured Gradle task: ${rulesCleanerTask.name}")
            }

            // Requesting the generator for variant "release" pulls in the project clean, which in
            // turn pulls in clean and finalizes with preBuild and the cleaner. It also pulls in
            // the cleaner directly and assembleRelease.
            rulesGeneratorTask.configure { task ->
                /**
                 * Run the task after the Embrace Gradle Plugin Project Clean task runs.
                 */
                task.dependsOn(embraceProjectCleanTask)

                /**
                 * Run the task after the Embrace Gradle Plugin Rules Cleaner task runs.
                 */
                task.dependsOn(rulesCleanerTask)

                /**
                 * Run the task after the assembleFooBar task. For build variant release, this is:
                 *     assembleRelease
                 */
                task.dependsOn(project.tryGetTaskProvider("assemble${variant.name.capitalize()}"))

                logger.debug("Successfully configured Gradle task: ${rulesGeneratorTask.name}")
            }

            logger.info("Swazzling rules tasks successfully registered")

        } catch (e: UnknownTaskException) {
            // Tasks registered before the exception stay registered; only the remaining steps for
            // this variant are skipped.
            logger.info(
                "Missing dependent Gradle task(s). " +
                        "Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=" +
                        "${variant.name}."
            )
            // Forwards the exception to the test checkpoints so tests can check that the skip
            // happened.
            testCheckpoints.exception(e)
        }
    }
}
