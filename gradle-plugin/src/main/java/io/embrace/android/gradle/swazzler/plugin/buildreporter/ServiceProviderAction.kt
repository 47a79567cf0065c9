/*
 * Fills the reporter service's parameters when the service is registered. The static build data
 * and the dependency injection service are passed on as providers. The collect-data and testing
 * switches are read from the project at the moment execute runs.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceSpec

/**
 * Fills the parameters of the [BuildInfoReporterService]. The configuration-phase flag is read
 * only when the service is created, after the configuration phase.
 */
internal class ServiceProviderAction(
    private val project: Project,
    private val staticData: Provider<BuildData>,
    private val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
    private val gradlePhaseInfo: Provider<out GradlePhaseInfo>
) : Action<BuildServiceSpec<BuildInfoReporterService.Params>> {
    override fun execute(spec: BuildServiceSpec<BuildInfoReporterService.Params>) {
        // The static data provider is passed on without being evaluated here.
        spec.parameters.buildStaticData.set(staticData)
        // The service's own provider: Gradle hands build services on only by that reference.
        @Suppress("UNCHECKED_CAST")
        spec.parameters.dependencyInjectionProvider.set(
            dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>
        )
        // Read now and stored as a fixed value, not linked to the property.
        spec.parameters.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled())
        // The provider is mapped, so didConfigurationPhaseRan is called when the parameter is
        // read, not here.
        spec.parameters.didGradleConfigurationPhaseRan.set(gradlePhaseInfo.map { it.didConfigurationPhaseRan() })
        // Also a fixed value taken from embrace.testCheckpoints at registration.
        spec.parameters.getIsTesting().set(project.isTestCheckpointsEnabled())
    }
}
