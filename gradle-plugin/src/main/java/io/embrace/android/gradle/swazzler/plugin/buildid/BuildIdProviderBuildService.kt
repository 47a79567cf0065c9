/*
 * Serves build IDs from a Gradle build service that creates a DefaultBuildIdProvider on the first
 * call to either lookup method and forwards all calls to it, so callers sharing one service
 * instance get the same IDs.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Container class for the BuildIdProvider.
 */
abstract class BuildIdProviderBuildService : BuildIdProvider, BuildService<BuildServiceParameters.None>, AutoCloseable {
    private lateinit var delegate: DefaultBuildIdProvider

    override fun getBuildIdFor(variantName: String): String =
        if (this::delegate.isInitialized) {
            delegate.getBuildIdFor(variantName)
        } else {
            delegate = initializeDelegateBuildIdProvider()
            delegate.getBuildIdFor(variantName)
        }

    override fun getAllBuildIds(): ConcurrentHashMap<String, String> =
        if (this::delegate.isInitialized) {
            delegate.getAllBuildIds()
        } else {
            delegate = initializeDelegateBuildIdProvider()
            delegate.getAllBuildIds()
        }

    override fun close() {}

    /**
     * Called only while the delegate is unset, and open so a subclass can supply another provider.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider() = DefaultBuildIdProvider()
}
