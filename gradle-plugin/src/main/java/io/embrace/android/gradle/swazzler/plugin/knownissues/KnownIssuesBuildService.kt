/*
 * Collects the failure text of every failed task as completion events arrive. When the service is
 * closed, it checks that text against a listener made from its issue type. Only the first matching
 * failure is handed over, as the listener's stack trace, before the listener's action runs. With
 * no match, closing does nothing.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Watches the build's task failures for one known issue. When the build ends (the service is
 * closed) and a failure matches, the issue's action ends the build with its explanation and the
 * original stack trace; other failures are left as they are.
 */
abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    interface Params : BuildServiceParameters {
        val knownIssueType: Property<KnownIssueType>
    }

    /**
     * Each constant holds a constructor reference, so close makes a fresh listener of the right
     * type.
     */
    enum class KnownIssueType(val createListener: () -> KnownIssueListener) {
        MOSHI(::MoshiIssue),
        IRONSOURCE(::IronSourceIssue)
    }

    /**
     * Appended to in onFinish and read in close; both lock on the list itself.
     */
    private val failures = mutableListOf<String>()

    override fun onFinish(event: FinishEvent?) {
        // Null events and results that are not failures are ignored.
        val result = event?.result as? FailureResult ?: return
        synchronized(failures) {
            // The description of a failure holds its full stack trace.
            result.failures.forEach { failures.add(it.description ?: it.message.orEmpty()) }
        }
    }

    override fun close() {
        // get throws if the issue type parameter was never set; the registration function always
        // sets it.
        val listener = parameters.knownIssueType.get().createListener()
        synchronized(failures) { failures.firstOrNull { listener.isKnownIssue(it) } }?.let {
            listener.originalStacktrace = it
            listener.performAction()
        }
    }
}
