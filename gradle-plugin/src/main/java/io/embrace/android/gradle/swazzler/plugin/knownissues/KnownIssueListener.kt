/*
 * Base contract for known-failure handlers: match the failure text, then act on it.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

abstract class KnownIssueListener {

    abstract val name: String
    /**
     * Mutable and null until assigned; subclasses read it when building their messages.
     */
    var originalStacktrace: String? = null

    abstract fun isKnownIssue(failure: String): Boolean

    abstract fun performAction()
}
