/*
 * Holds lazy Gradle properties at two levels: values shared by the whole project, and a container
 * of VariantExtension entries keyed by variant name. Actions built on
 * BaseVariantToEmbraceExtensionInternal create an entry on demand and then fill it. Tasks are
 * linked to these properties, so they see values set later.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * What the plugin works out for the project and each of its variants; the tasks read their inputs
 * from here.
 */
abstract class EmbraceExtensionInternal @Inject constructor(objectFactory: ObjectFactory) {
    /**
     * Unlike disableDependencyInjection, these properties have no convention: get() throws until
     * something sets them, while orNull gives null.
     */
    val apiToken: Property<String> = objectFactory.property(String::class.java)
    val config: Property<Config> = objectFactory.property(Config::class.java)
    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)
    val unitySymbolsDir: DirectoryProperty = objectFactory.directoryProperty()
    /**
     * An unset value reads as false.
     */
    val disableDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java).convention(false)
    /**
     * The container creates entries through ObjectFactory, passing the name. Lookups by findByName
     * or named use getName.
     */
    val variants: NamedDomainObjectContainer<VariantExtension> =
        objectFactory.domainObjectContainer(VariantExtension::class.java)

    /**
     * The name comes first so ObjectFactory.newInstance(VariantExtension, variantName) can pass it
     * while injecting the ObjectFactory.
     */
    abstract class VariantExtension @Inject constructor(
        private val name: String,
        objectFactory: ObjectFactory
    ) : Named {
        val appId: Property<String> = objectFactory.property(String::class.java)
        val sdkConfig: Property<String> = objectFactory.property(String::class.java)
        val unityConfig: Property<UnityConfig> = objectFactory.property(UnityConfig::class.java)
        val buildId: Property<String> = objectFactory.property(String::class.java)
        val flavorName: Property<String> = objectFactory.property(String::class.java)
        val buildTypeName: Property<String> = objectFactory.property(String::class.java)
        val versionName: Property<String> = objectFactory.property(String::class.java)
        val isBuildTypeDebuggable: Property<Boolean> = objectFactory.property(Boolean::class.java)
        val embraceGeneratedResourcesForResourceInjectionPath: DirectoryProperty = objectFactory.directoryProperty()
        val embraceGeneratedResourcesForNdkPath: DirectoryProperty = objectFactory.directoryProperty()

        // The container's key. Two entries for one variant cannot coexist under the same name.
        override fun getName(): String = name
    }
}
