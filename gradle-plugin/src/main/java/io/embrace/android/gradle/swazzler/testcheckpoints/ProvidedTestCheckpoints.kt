/*
 * Forwards each call to the instance the provider resolves at call time, so that instance is
 * obtained lazily.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.provider.Provider

internal class ProvidedTestCheckpoints(
    val delegate: Provider<out SwazzlerTestCheckPoints>,
) : SwazzlerTestCheckPoints {

    override fun setProperty(key: String, value: String) {
        delegate.get().setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.get().addPropertyItem(key, value)
    }
}
