/*
 * Wires build reporting into a Gradle project at setup time. It gathers static build data lazily
 * and registers a build-wide shared service that receives task-completion events, then wraps the
 * service in a ProvidedBuildReporter. That reporter is handed to every BuildReporterAwareTask and
 * stored on a project extension. The reporter must exist before the tasks and the extension are
 * configured, because both receive the same instance.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * Holds no state, so all shared state lives in the Gradle build service that invoke registers.
 */
internal class SetupExecutionPhaseBuildReporter {
    /**
     * We create the BuildReporter here
     */
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): ProvidedBuildReporter {
        // Nothing is computed yet here, because the static data and the service are both Gradle
        // providers that resolve only when queried.
        val providedBuildReporter: ProvidedBuildReporter = getBuildReporterProvider(
            dependencyInjectionProvider, project, systemWrapper, variantConfigurations, buildIdProvider, gradlePhaseInfo
        )
        configureBuildReporterTasks(project, providedBuildReporter)
        // Gradle's extension create fails when the name already exists, so invoke can run only
        // once per project.
        setBuildReporterExtension(project, providedBuildReporter)

        return providedBuildReporter
    }

    private fun getBuildReporterProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): ProvidedBuildReporter {
        // The collected data stays a Provider<BuildData>, so values such as the build id are read
        // only when the service is created.
        val staticDataProvider = BuildStaticDataCollector.collect(project, project.providers, systemWrapper, variantConfigurations, buildIdProvider)
        return ProvidedBuildReporter(
            generateBuildServiceProvider(dependencyInjectionProvider, project, staticDataProvider, gradlePhaseInfo)
        )
    }

    private fun generateBuildServiceProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        staticData: Provider<BuildData>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): Provider<BuildInfoReporterService> {
        // The service is keyed by its class name, so a second call in the same build returns the
        // existing service and ignores the new ServiceProviderAction. If the events-listener
        // registry is null, the service is still returned but gets no task-completion events.
        return project.gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java,
            ServiceProviderAction(
                project,
                staticData,
                dependencyInjectionProvider,
                gradlePhaseInfo
            )
        ).also { serviceProvider ->
            project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry
                ?.onTaskCompletion(serviceProvider)
        }
    }

    private fun configureBuildReporterTasks(
        project: Project,
        buildReporter: ProvidedBuildReporter
    ) {
        // configureEach also covers matching tasks registered after this call, and each one is
        // configured lazily when it is realized.
        project.tasks.withType(BuildReporterAwareTask::class.java).configureEach(
            ConfigureBuildReporterTaskAction(buildReporter)
        )
    }

    private fun setBuildReporterExtension(
        project: Project,
        buildReporter: ProvidedBuildReporter
    ) {
        // The extension's buildReporter property gets the same instance that invoke returns.
        project.extensions.create(
            "build-reporter",
            BuildReporterExtension::class.java,
            project.objects
        ).buildReporter.set(buildReporter)
    }
}
