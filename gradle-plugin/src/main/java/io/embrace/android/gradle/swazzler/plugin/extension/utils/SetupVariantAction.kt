/*
 * Copies variant data from the owner onto a per-variant extension when Gradle runs this action.
 * Four values are set directly, and two output directories are derived lazily from the owner's
 * build directory provider.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.file.Directory

/**
 * Action that injects properties from variantData into the VariantExtension
 */
internal class SetupVariantAction(
    private val owner: VariantDataToEmbraceExtensionInternal
) : Action<EmbraceExtensionInternal.VariantExtension> {
    override fun execute(variantExtension: EmbraceExtensionInternal.VariantExtension) {
        variantExtension.flavorName.set(owner.variantData.flavorName)
        variantExtension.buildTypeName.set(owner.variantData.buildTypeName)
        variantExtension.versionName.set(owner.variantData.versionName)
        variantExtension.isBuildTypeDebuggable.set(owner.variantData.isBuildTypeDebuggable)
        // The path is mapped from the buildDir provider, so it resolves only when read; for a
        // variant named debug it becomes generated/embrace/res/debug/resource_injection under the
        // build directory.
        variantExtension.embraceGeneratedResourcesForResourceInjectionPath.set(
            owner.buildDir.map { dir: Directory ->
                dir.dir(
                    "generated/embrace/res/" + owner.variantData.name + "/resource_injection"
                )
            }
        )
        variantExtension.embraceGeneratedResourcesForNdkPath.set(
            owner.buildDir.map { dir: Directory -> dir.dir("generated/embrace/res/" + owner.variantData.name + "/ndk") }
        )
    }
}
