/*
 * Derives, as relative path strings, where the React Native bundle and sourcemaps are and where
 * the combined JSON goes. The bundle asset name comes from the react properties map, with a
 * default. Only the bundle path is a provider, so its property and task lookups happen when it is
 * queried; the other paths are fixed strings built from the asset name.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.apache.commons.lang3.StringUtils
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

/**
 * The paths of the React Native bundle and sourcemaps, following React Native's react.gradle and
 * the keys of its "react" extra property (bundleAssetName, jsBundleDir<Variant>).
 */
class RnSourcemapPathFinder(private val reactProperties: MutableMap<String, Any?>?) {

    /**
     * Read once at construction, so later changes to the map do not affect this name. A null map
     * or a missing key gives index.android.bundle.
     */
    private val bundleAssetName: String =
        reactProperties?.get("bundleAssetName")?.toString() ?: "index.android.bundle"

    /**
     * The bundle path relative to the project directory, unless absolute: the jsBundleDir<Variant>
     * the project sets, else the first output directory of React Native's bundle<Variant>JsAndAssets
     * task, else the default directory.
     */
    fun getBundleFile(variantName: String, tasks: TaskContainer, providers: ProviderFactory): Provider<String> =
        providers.provider {
            // For example, variant freeRelease gives target FreeRelease, property
            // jsBundleDirFreeRelease and task bundleFreeReleaseJsAndAssets. Failing both, the path
            // is build/generated/assets/react/freeRelease/index.android.bundle.
            val target = StringUtils.capitalize(variantName)
            val bundleDir = reactProperties?.get("jsBundleDir$target")?.toString()
                ?: tasks.findByName("bundle${target}JsAndAssets")?.outputs?.files?.firstOrNull()?.path
                ?: "build/generated/assets/react/$variantName"
            "$bundleDir/$bundleAssetName"
        }

    /**
     * The sourcemap Embrace's React Native tooling writes, relative to the build directory.
     */
    fun getEmbraceSourcemapFile(): String = "generated/sourcemaps/embrace/$bundleAssetName.map"

    /**
     * The sourcemap React Native writes, relative to the build directory.
     */
    fun getReactNativeSourcemapFile(variantDirName: String): String =
        "generated/sourcemaps/react/$variantDirName/$bundleAssetName.map"

    /**
     * The combined bundle and sourcemap JSON, relative to the build directory.
     */
    fun getSourceMapJson(variant: AndroidCompactedVariantData): String =
        "outputs/embrace/sourcemap/${variant.name}/sourcemap.json"
}
