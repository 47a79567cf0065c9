package io.embrace.android.gradle.swazzler.util

import com.android.build.api.variant.AndroidComponentsExtension
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.HasMultipleValues
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Code here exists to work around compatibility issues across Gradle versions.
 */
@Suppress("deprecation")
object GradleCompatibilityHelper {
    private val logger = Logger.newLogger(GradleCompatibilityHelper::class.java)

    fun <T> forUseAtConfigurationTime(provider: Provider<T>): Provider<T> {
        // The range runs from 6.5 inclusive to 7.4 exclusive: 7.3 gets wrapped, while 6.4 and 7.4
        // return the provider unchanged.
        return if (GradleVersion.isAtLeast(GradleVersion.GRADLE_6_5) &&
            GradleVersion.isBelow(GradleVersion.GRADLE_7_4)
        ) {
            logger.debug(
                "Gradle version is between 6.5 and 7.4, we are forced to use " +
                    "provider.forUseAtConfigurationTime."
            )
            provider.forUseAtConfigurationTime()
        } else {
            logger.debug(
                "Gradle version is below 6.5, or greater than 7.4. forUseAtConfigurationTime" +
                    " is either not needed or not supported"
            )
            provider
        }
    }

    fun isZipSupported(): Boolean {
        return GradleVersion.isAtLeast(GradleVersion.GRADLE_6_6)
    }

    fun isGradlePropertyAvailable(): Boolean {
        return GradleVersion.isAtLeast(GradleVersion.GRADLE_6_2)
    }

    /**
     * Adds the provider's value to [self]. On Gradle versions affected by issue 22331 the value
     * is added as a collection instead of adding the provider directly.
     */
    fun <T> add(self: HasMultipleValues<T>, provider: Provider<out T>) {
        if (isGradleAffectedByIssue22331()) {
            // Below 8.0 the value is wrapped into a one-element list and added through addAll;
            // from 8.0 on the provider is added directly.
            self.addAll(provider.map { listOf(it) })
        } else {
            self.add(provider)
        }
    }

    /**
     * Maps the provider with [transformer]. On Gradle versions affected by issue 7902 the
     * mapping is done through flatMap and a provider holding the transformed value.
     */
    fun <S, T> map(
        provider: Provider<T>,
        providerFactory: ProviderFactory,
        transformer: Transformer<out S, in T>,
    ): Provider<S> {
        return if (isGradleAffectedByIssue7902()) {
            // Below 6.2 the transformer runs inside flatMap and its result is wrapped in a new
            // provider.
            provider.flatMap {
                val transformedResult = transformer.transform(it)
                providerFactory.provider { transformedResult }
            }
        } else {
            provider.map(transformer)
        }
    }

    /**
     * True for every version below 8.4 and for none at or above it.
     */
    fun isGradleAffectedByIssue19252(): Boolean {
        return GradleVersion.isBelow(GradleVersion.GRADLE_8_4)
    }

    private fun isGradleAffectedByIssue22331(): Boolean {
        return GradleVersion.isBelow(GradleVersion.GRADLE_8_0)
    }

    private fun isGradleAffectedByIssue7902(): Boolean {
        return GradleVersion.isBelow(GradleVersion.GRADLE_6_2)
    }

    /**
     * Falls back to a convention when RegularFileProperty.fileProvider is not available.
     */
    fun fileProvider(
        property: RegularFileProperty,
        projectLayout: ProjectLayout,
        fileProvider: Provider<File?>
    ): RegularFileProperty {
        // NoSuchMethodError is raised at runtime when the running Gradle lacks this overload;
        // catching it lets the convention fallback run.
        try {
            return property.fileProvider(fileProvider)
        } catch (ignored: NoSuchMethodError) {
            // fileProvider() is missing, use a convention instead
        }

        // A convention only applies while no explicit value is set, so an earlier set() on this
        // property still takes precedence.
        return property.convention(projectLayout.file(fileProvider))
    }

    fun Project.androidComponents(): AndroidComponentsExtension<*, *, *> {
        // getByType throws when the project has no AndroidComponentsExtension registered.
        return extensions.getByType(AndroidComponentsExtension::class.java)
    }
}
