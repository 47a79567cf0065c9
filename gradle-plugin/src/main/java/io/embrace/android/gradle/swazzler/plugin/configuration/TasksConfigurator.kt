package io.embrace.android.gradle.swazzler.plugin.configuration

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationNativeTaskFetcher
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Used to configure tasks. Tasks must be configured into two forms, injecting configuration
 * into Embrace's extensions and actually configuring the specifics of the tasks.
 *
 * The moment of task creation has to be defined by each subclass.
 */
abstract class TasksConfigurator(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {
  private val logger = Logger.newLogger(TasksConfigurator::class.java)
  /**
   * Precondition: the project's android property must be an AppExtension, so this cast throws
   * during construction for a project whose property is missing or of another type.
   */
  private val androidExtension = project.properties["android"] as AppExtension
  /**
   * checkNotNull throws IllegalStateException if any of these three extensions has not been added
   * before this configurator is created.
   */
  private val swazzlerExtension = checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
  private val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
  private val testCheckpointsExtension = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))

  /**
   * These registration helpers are created once and reused for every variant this configurator
   * handles.
   */
  private val resourcesInjectionRegistration = ResourcesInjectionRegistration(project)
  private val il2cppTaskRegistration = Il2CppUploadTaskRegistration(project, embraceExtensionInternal)
  /**
   * The test checkpoints property is read eagerly here, so it must already have a value when the
   * configurator is constructed.
   */
  private val ndkUploadTaskRegistration = NdkUploadTaskRegistration(
      project,
      testCheckpointsExtension.testCheckpoints.get()
  )

  protected fun onVariant(variant: AndroidCompactedVariantData) {
    logger.info("Configuring variant=${variant.name}")
    logger.debug("Adding buildId for variant=${variant.name}")
    // The returned id is discarded, so this line runs only for the effect of getBuildIdFor;
    // calling get() also resolves the build id provider at this point.
    buildIdProvider.get().getBuildIdFor(variant.name)
    // The result is passed on as a Provider<VariantConfiguration>, so the configuration stays lazy
    // for the extension actions and the list property below.
    val variantConfiguration = variantConfigurationBuilder.buildVariantConfiguration(variant)
    configureEmbraceExtensionInternalForVariant(
        variant,
        variantConfiguration,
        buildIdProvider,
        config,
        androidExtension,
        project,
        swazzlerExtension
    )
    // Appends to the list property shared across variants, so after N variants it holds N
    // configuration providers in the order the variants were handled.
    GradleCompatibilityHelper.add(variantConfigurationsListProperty, variantConfiguration)

    logger.debug("About to register resource injection task for variant=${variant.name}")
    registerResourceInjectionTask(variant)

    logger.debug("About to register deobfuscation task for variant=${variant.name}")
    // Although it is called second, the actual registration happens inside afterEvaluate, so it
    // runs after every other registration made here.
    registerDeobfuscationUploadTask(variant)

    logger.debug("About to register react native sourcemap generator task for variant=${variant.name}")
    configureRNSourcemapGeneratorTask(variant)

    logger.debug("About to register Ndk upload task for variant=${variant.name}")
    registerNdkUploadTask(variant)

    logger.debug("About to register IL2cpp task for variant=${variant.name}")
    registerIl2cppUploadTask(variant)

    logger.info("Successfully configured variant=${variant.name}")
  }

  private fun registerResourceInjectionTask(variant: AndroidCompactedVariantData) {
    // The task provider returned by the registration is handed unresolved to the subclass hook,
    // which adds the variant-specific wiring.
    configureResourceInjectionTask(variant, resourcesInjectionRegistration.register(variant))
  }

  protected abstract fun configureResourceInjectionTask(
      variant: AndroidCompactedVariantData,
      resourceInjectionTask: TaskProvider<ResourceInjectionTask>
  )

  protected abstract fun configureRNSourcemapGeneratorTask(
      variant: AndroidCompactedVariantData
  )

  protected abstract fun configureNdkUploadTask(
      ndkUploadTask: TaskProvider<NdkUploadTask>,
      variant: AndroidCompactedVariantData
  )

  /**
   * Used to configure [EmbraceExtensionInternal] for the specific variant.
   */
  private fun configureEmbraceExtensionInternalForVariant(
      variantInfo: AndroidCompactedVariantData,
      variantConfigurationProvider: Provider<VariantConfiguration>,
      buildIdProvider: Provider<BuildIdProvider>,
      config: Config,
      androidExtension: AppExtension,
      project: Project,
      swazzlerExtension: SwazzlerExtension
  ) {
    // Five actions are applied in turn to the same EmbraceExtensionInternal: variant
    // configuration, variant data with the build directory, build id, global config, and the
    // variant-dependent settings. Only the global config action receives no variant name.
    project.extensions.configure(
        EmbraceExtensionInternal::class.java,
        VariantConfigurationToEmbraceExtensionInternal(
            variantInfo.name,
            variantConfigurationProvider,
            project.objects,
            project.providers
        )
    )
    project.extensions.configure(
        EmbraceExtensionInternal::class.java,
        VariantDataToEmbraceExtensionInternal(
            variantInfo.name,
            variantInfo,
            project.layout.buildDirectory,
            project.objects
        )
    )
    project.extensions.configure(
        EmbraceExtensionInternal::class.java,
        BuildIdToEmbraceExtensionInternal(
            variantInfo.name,
            buildIdProvider,
            project.objects,
            project.providers
        )
    )
    project.extensions.configure(
        EmbraceExtensionInternal::class.java,
        ConfigToEmbraceExtensionInternal(config)
    )
    project.extensions.configure(
        EmbraceExtensionInternal::class.java,
        VariantSmartConfigurationToEmbraceExtensionInternal(
            variantConfigurationProvider,
            variantInfo,
            androidExtension,
            project,
            swazzlerExtension
        )
    )
  }

  private fun registerIl2cppUploadTask(variant: AndroidCompactedVariantData) {
    // Registered for every variant, with no check on whether the variant has anything to upload.
    il2cppTaskRegistration.register(variant)
  }

  private fun registerDeobfuscationUploadTask(variant: AndroidCompactedVariantData) {
    // The native task lookup waits until the project is evaluated, so any matching task registered
    // later in the build script can still be found.
    project.afterEvaluate {
      val nativeObfuscationTask =
          DeobfuscationNativeTaskFetcher(project).fetchNativeTask(variant)
      if (nativeObfuscationTask != null) {
        logger.debug("Native obfuscation task found. Task=${nativeObfuscationTask.name}")
        DeobfuscationArtifactUploadTaskRegistration(
            project,
            nativeObfuscationTask = nativeObfuscationTask,
            mappingFile = fetchDeobfuscationMappingFile(variant, nativeObfuscationTask)
        ).register(variant)
        logger.info("Successfully registered embrace deobfuscation task.")
      } else {
        logger.debug("Missing dependent obfuscation task(s). Skipping registration of " +
            "embrace deobfuscation taskGradle task for " +
            "variant=${variant.name}."
        )
      }
    }
  }

  private fun registerNdkUploadTask(variant: AndroidCompactedVariantData) {
    // The subclass receives the provider unresolved.
    configureNdkUploadTask(ndkUploadTaskRegistration.execute(variant), variant)
  }

  abstract fun fetchDeobfuscationMappingFile(
      variant: AndroidCompactedVariantData,
      nativeObfuscationTask: TaskProvider<Task>
  ): Provider<File?>

  /**
   * Entry point for subclasses; they decide when and for which variants onVariant is called.
   */
  abstract fun configureTasks()
}
