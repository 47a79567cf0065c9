/*
 * Wires the plugin into an Android application project once the application plugin is present.
 * setUp creates the user-facing and internal extensions and registers two build-wide shared
 * services, one for build ids and one for dependency injection. It then hands those services to
 * the execution-phase build reporter and the task configurator, which share one
 * variantConfigurations list property. Bytecode instrumentation goes through either the ASM API or
 * the legacy transform. Dependency installation waits for afterEvaluate.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.FileVariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.RegisterAsmTaskAction
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.SetupExecutionPhaseBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.DefaultGradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfiguratorFactory
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.oldtransform.SwazzleTransform
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * The swazzler plugin. Only Android application projects are supported: it sets itself up once
 * the com.android.application plugin is applied.
 */
class SwazzlerPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // withPlugin runs setUp right away if the application plugin is already applied, or later
        // when it is applied. It never runs in a project without that plugin, so such projects get
        // no extensions or tasks.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN) { setUp(project) }
    }

    private fun setUp(project: Project) {
        Logger.setEmbraceLogLevel(project.getStringProperty(LOG_LEVEL_PROPERTY))
        val logger = Logger.newLogger(SwazzlerPlugin::class.java)

        // The project is passed as the constructor argument that SwazzlerExtension's injected
        // constructor takes to build its properties.
        val swazzlerExtension = project.extensions.create(SWAZZLER_EXTENSION, SwazzlerExtension::class.java, project)
        project.extensions.create(EMBRACE_INTERNAL_EXTENSION, EmbraceExtensionInternal::class.java)
        SetupTestCheckpoints().invoke(project, project.rootProject.layout.projectDirectory, project.isTestCheckpointsEnabled())

        // registerIfAbsent gives every project in the build the same service instance, so each
        // variant keeps one build id across projects. map { it } only widens the provider's type
        // to the interface.
        val buildIdProvider: Provider<BuildIdProvider> = project.gradle.sharedServices.registerIfAbsent(
            BuildIdProviderBuildService::class.java.name,
            BuildIdProviderBuildService::class.java
        ) {}.map { it }

        val symbolStoreHostUrl = project.getStringProperty(SYMBOL_STORE_HOST_URL_PROPERTY)
        // The configure action runs only for the project that registers the service first. In a
        // multi-project build, that project's embrace.symbolStoreHostUrl is the one the service
        // keeps.
        val dependencyInjectionProvider = project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java
        ) { it.parameters.symbolStoreHostUrl.set(symbolStoreHostUrl) }
        // configureEach also covers GradleTask instances registered after this call. usesService
        // tells Gradle that each of them needs the service during execution.
        project.tasks.withType(GradleTask::class.java).configureEach { task ->
            task.dependencyInjectionProvider.set(dependencyInjectionProvider)
            task.usesService(dependencyInjectionProvider)
        }

        val variantConfigurations = project.objects.listProperty(VariantConfiguration::class.java)
        val gradlePhaseInfo = DefaultGradlePhaseInfo()
        // Runs only when this project is actually evaluated, so the flag is never set in a build
        // that skips configuration.
        project.afterEvaluate { gradlePhaseInfo.onConfigurationPhaseRan() }
        // The phase info is passed as a provider, so it is read when the reporter needs it, not at
        // this point.
        SetupExecutionPhaseBuildReporter()(
            project,
            SystemWrapper(),
            dependencyInjectionProvider,
            variantConfigurations,
            buildIdProvider,
            project.provider { gradlePhaseInfo }
        )

        TasksConfiguratorFactory(
            project,
            buildIdProvider,
            FileVariantConfigurationBuilder(project.layout.projectDirectory, project.providers),
            Config(symbolStoreHostUrl),
            variantConfigurations
        ).buildTaskConfigurator().configureTasks()

        // Exactly one instrumentation path is registered per project, chosen here.
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Instrumenting with the ASM api")
            AsmCompatibilityHelper.registerAsmFactory(
                project,
                RegisterAsmTaskAction(project, InstrumentationScope.ALL, swazzlerExtension)
            )
        } else {
            logger.info("Instrumenting with the legacy transform api")
            registerLegacyTransform(project, swazzlerExtension)
        }

        // After the build script ran, so that it can turn dependency injection off.
        project.afterEvaluate { project.installDependencies() }
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyTransform(project: Project, swazzlerExtension: SwazzlerExtension) {
        // The cast relies on setUp running only after the application plugin is applied, since
        // that plugin provides the AppExtension named android.
        val android = project.extensions.getByName("android") as AppExtension
        val smartSwazzlingManager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))
        android.registerTransform(SwazzleTransform(project, swazzlerExtension, smartSwazzlingManager))
        // configureEach reaches every application variant, including ones created after this call.
        android.applicationVariants.configureEach(SwazzlingRulesRegistration(project, smartSwazzlingManager))
        registerKnownIssueBuildService(project, KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
    }

    companion object {
        /**
         * This is the plugin id withPlugin waits for. The two extension names are how build
         * scripts reach the extensions.
         */
        const val ANDROID_APPLICATION_PLUGIN = "com.android.application"
        const val SWAZZLER_EXTENSION = "swazzler"
        const val EMBRACE_INTERNAL_EXTENSION = "embraceInternal"
    }
}
