package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
 * A task that generates the Embrace build info resources of the application of interest.
 */
open class ResourceInjectionTask :
    GradleTask(),
    ResourcesGenerator {
    /**
     * The output directory of this task.
     */
    @get:OutputDirectory
    override val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /**
     * The build identifier of this build instance.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /**
     * The Embrace application identifier.
     */
    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    /**
     * Flag indicating whether or not NDK support is enabled.
     */
    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * An optional SDK configuration.
     */
    @Optional
    @get:Input
    val sdkConfig: Property<String> = objects.property(String::class.java)

    /**
     * The name of the build type of this instrumentation instance, i.e., debug or release.
     */
    @get:Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    /**
     * The name of the flavor of this instrumentation instance.
     */
    @Optional
    @get:Input
    val flavorName: Property<String> = objects.property(String::class.java)

    /**
     * The configuration getters read the task properties on each access. An unset required
     * property makes get() throw, while the optional sdkConfig and flavorName yield null.
     */
    override fun onRun() {
        try {
            // Kotlin evaluates arguments left to right, so the output directory is resolved before
            // any configuration value is read.
            ResourceInjector().writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                object : ResourceInjector.Configuration {
                    override fun getAppId() = this@ResourceInjectionTask.appId.get()
                    override fun getNdkEnabled() = this@ResourceInjectionTask.ndkEnabled.get()
                    override fun getSdkConfig(): String? = this@ResourceInjectionTask.sdkConfig.orNull
                    override fun getBuildTypeName() = this@ResourceInjectionTask.buildTypeName.get()
                    override fun getFlavorName(): String? = this@ResourceInjectionTask.flavorName.orNull
                    override fun getBuildId() = this@ResourceInjectionTask.buildId.get()
                }
            )
        } catch (ex: IOException) {
            // onException runs before the rethrow, and the IOException is kept as the cause. Any
            // other exception propagates unwrapped.
            onException(ex)
            throw TaskException("The build info file generation failed.", ex)
        }
    }

    companion object {
        /**
         * Same value as the TASK_NAME used when registering this task.
         */
        const val NAME = "injectEmbraceResources"
    }
}
