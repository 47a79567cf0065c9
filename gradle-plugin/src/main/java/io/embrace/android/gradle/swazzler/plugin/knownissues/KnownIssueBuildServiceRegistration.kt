/*
 * Shares one build service per known issue type across the whole build. The service name joins the
 * service class name and the issue type, so two types never share one service. An existing
 * registration is returned as it is; a new one gets its issue type parameter and is subscribed to
 * task completion events.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Registers, once per build and issue type, a [KnownIssuesBuildService] that receives the
 * build's task completion events.
 */
fun registerKnownIssueBuildService(
    project: Project,
    knownIssueType: KnownIssuesBuildService.KnownIssueType
): Provider<KnownIssuesBuildService> {
    val name = "${KnownIssuesBuildService::class.java.name}_${knownIssueType.name}"
    // Returning here skips the subscription below, so repeated calls for one type never subscribe
    // the same service twice.
    project.gradle.sharedServices.registrations.findByName(name)?.let {
        @Suppress("UNCHECKED_CAST")
        return it.service as Provider<KnownIssuesBuildService>
    }
    return project.gradle.sharedServices.registerIfAbsent(name, KnownIssuesBuildService::class.java) {
        it.parameters.knownIssueType.set(knownIssueType)
    }.also { service ->
        project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
            ?.onTaskCompletion(service)
    }
}
