/*
 * Base for component metadata rules that attach an Embrace module to a third-party library. Gradle
 * runs execute for each resolved component of the module the rule is registered for. The rule
 * either logs and leaves the metadata unchanged, or adds the Embrace coordinates as a dependency
 * of every variant. Read as a whole-string match, the OkHttp pattern fits 3.9 and 3.12.1 but not
 * 3.13.0.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import java.util.regex.Pattern
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

/**
 * OkHttp 3 releases before 3.13, which the Embrace OkHttp module does not work with.
 */
val OKHTTP3_VERSION_UNSUPPORTED: Pattern = Pattern.compile("3\\.([0-9]|1[0-2])(\\..*)?")

/**
 * A component metadata rule for a third-party module: when the build resolves a supported
 * version of it, every variant of that module gets the matching Embrace module as a dependency.
 */
abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    // Subclasses give the coordinates that gradleShortNomenclature turns into the added
    // dependency.
    abstract val embraceDependencyMetadata: EmbraceDependencyMetadata

    /**
     * Every version is supported unless a strategy says otherwise.
     */
    open fun isDependencySupported(version: String): Boolean = true

    override fun execute(context: ComponentMetadataContext) {
        val id = context.details.id
        // An unsupported version keeps its metadata untouched, so it resolves without the Embrace
        // module.
        if (!isDependencySupported(id.version)) {
            Logger.newLogger(BaseInstallDependencyStrategy::class.java).info(
                "${embraceDependencyMetadata.artefact} will not be installed: $id is not a supported version"
            )
            return
        }
        context.details.allVariants { variant ->
            variant.withDependencies { it.add(embraceDependencyMetadata.gradleShortNomenclature()) }
        }
    }
}
