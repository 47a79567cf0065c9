/*
 * A Gradle build service that forwards checkpoint property writes to one delegate. The delegate is
 * chosen on the first setProperty or addPropertyItem call: DefaultTestCheckpoints rooted at the
 * root project directory when the enabled flag is true, otherwise NoOpTestCheckpoints. Finish
 * events are received but ignored.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

internal abstract class TestCheckpointsBuildService :
    SwazzlerTestCheckPoints,
    BuildService<TestCheckpointsBuildService.Params>,
    OperationCompletionListener {

    // Picks real or no-op checkpoints on first use, based on the service parameters.
    private val delegate: SwazzlerTestCheckPoints by lazy {
        // The enabled flag must have a value before the first write, and so must the root
        // directory when the flag is true, because Property.get() throws when no value is present.
        if (parameters.getIsTestCheckpointsEnabled().get()) {
            initializeDefaultTestCheckpoints(parameters.getRootProjectDir().get())
        } else {
            initializeNoOpTestCheckpoints()
        }
    }

    override fun setProperty(key: String, value: String) {
        delegate.setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.addPropertyItem(key, value)
    }

    /**
     * Ignores every finish event.
     */
    override fun onFinish(event: FinishEvent?) {
    }

    /**
     * Both factory methods are open so a subclass can supply its own delegate; each is called at
     * most once, from the lazy initializer.
     */
    @VisibleForTesting
    protected open fun initializeDefaultTestCheckpoints(directory: Directory) =
        DefaultTestCheckpoints(parameters.getRootProjectDir().get())

    @VisibleForTesting
    protected open fun initializeNoOpTestCheckpoints() = NoOpTestCheckpoints()

    /**
     * Gradle creates the implementation of these parameters; their values are set when the service
     * is registered.
     */
    internal interface Params : BuildServiceParameters {
        fun getIsTestCheckpointsEnabled(): Property<Boolean>
        fun getRootProjectDir(): DirectoryProperty
    }
}
