/*
 * Does no work of its own besides logging; its effect comes from where it sits in the task graph,
 * between clean and the rules cleaner.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask

/**
 * Entry point of a clean Embrace build: it runs after the project's clean task and is finalized by
 * the swazzling rules cleaner and preBuild (see [SwazzlingRulesRegistration]), so the next
 * transform starts with no build outputs and no rules.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
open class EmbraceProjectCleanTask : GradleTask() {

    override fun onRun() {
        logger.info("Project cleaned; the swazzling rules will be deleted next.")
    }
}
