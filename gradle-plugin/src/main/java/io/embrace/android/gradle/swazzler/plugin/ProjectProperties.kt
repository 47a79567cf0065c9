/*
 * Turns Gradle project properties and StartParameter switches into the plain values the plugin
 * acts on, each with its own fallback when the switch is absent. Every boolean property goes
 * through getStringProperty and then getBooleanProperty. So a value set in gradle.properties, on
 * the command line or as an extra property is read the same way.
 */
package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Project

/*
 * The Gradle properties the plugin reads (-P, gradle.properties or extra properties), read with
 * findProperty so they are seen both in Gradle and under ProjectBuilder.
 */
const val LOG_LEVEL_PROPERTY = "embrace.logLevel"
const val USE_ASM_TRANSFORM_API_PROPERTY = "embrace.useAsmTransformApi"
const val SYMBOL_STORE_HOST_URL_PROPERTY = "embrace.symbolStoreHostUrl"
const val TEST_CHECKPOINTS_PROPERTY = "embrace.testCheckpoints"
const val DISABLE_COLLECT_BUILD_DATA_PROPERTY = "embrace.disableCollectBuildData"
const val EDM_ENABLED_PROPERTY = "embrace.externalDependencyManager"
const val EDM_LOCAL_FILE_DEPENDENCIES_PROPERTY = "embrace.externalDependencyManager.localFileDependencies"
const val EDM_VERSION_PROPERTY = "embrace.externalDependencyManager.version"

/**
 * toString lets non-text values, such as a Boolean stored as an extra property, be read like text.
 * Null means the property is set nowhere.
 */
fun Project.getStringProperty(name: String): String? = findProperty(name)?.toString()

/**
 * Only an absent property falls back to the default. A present value is trimmed and compared with
 * "true", ignoring case: " TRUE " gives true, while "yes" or "1" give false even where the default
 * is true.
 */
private fun Project.getBooleanProperty(name: String, default: Boolean): Boolean =
    getStringProperty(name)?.trim()?.toBoolean() ?: default

/**
 * True unless embrace.useAsmTransformApi is set to something other than "true".
 */
fun Project.getUseAsmTransformApi(): Boolean = getBooleanProperty(USE_ASM_TRANSFORM_API_PROPERTY, true)

fun Project.isTestCheckpointsEnabled(): Boolean = getBooleanProperty(TEST_CHECKPOINTS_PROPERTY, false)

fun Project.isCollectBuildDataDisabled(): Boolean = getBooleanProperty(DISABLE_COLLECT_BUILD_DATA_PROPERTY, false)

/*
 * The build cache, configuration cache and parallel switches are read from Gradle's StartParameter,
 * which Gradle fills from both the command line and gradle.properties.
 */
fun Project.isBuildCacheEnabled(): Boolean = gradle.startParameter.isBuildCacheEnabled

fun Project.isAgpBuildCacheEnabled(): Boolean = getBooleanProperty("android.enableBuildCache", false)

/**
 * StartParameter tells the configuration cache request from Gradle 7.6 on; before it, Gradle 7 names
 * the switch's property org.gradle.unsafe.configuration-cache.
 */
fun Project.isConfigurationCacheEnabled(): Boolean = try {
    // On a Gradle without this StartParameter method, the call throws NoSuchMethodError at run
    // time, and the check falls back to the property below.
    gradle.startParameter.isConfigurationCacheRequested
} catch (e: NoSuchMethodError) {
    getBooleanProperty("org.gradle.unsafe.configuration-cache", false)
}

fun Project.isParallelExecutionEnabled(): Boolean = gradle.startParameter.isParallelProjectExecutionEnabled

/**
 * Returns empty text, never null, when the property is unset.
 */
fun Project.getJvmArgs(): String = getStringProperty("org.gradle.jvmargs") ?: ""

fun Project.isUnityExternalDependencyManagerEnabled(): Boolean = getBooleanProperty(EDM_ENABLED_PROPERTY, false)

fun Project.isEdmLocalFileDependenciesEnabled(): Boolean =
    getBooleanProperty(EDM_LOCAL_FILE_DEPENDENCIES_PROPERTY, false)

/**
 * Returns empty text, never null, when embrace.externalDependencyManager.version is unset.
 */
fun Project.getEdmVersion(): String = getStringProperty(EDM_VERSION_PROPERTY) ?: ""
