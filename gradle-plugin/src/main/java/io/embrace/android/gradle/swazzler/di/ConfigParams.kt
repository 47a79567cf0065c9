/*
 * Carries an optional symbol store host that overrides the default in Config.
 */
package io.embrace.android.gradle.swazzler.di

data class ConfigParams(
    val symbolStoreHostUrl: String? = null
) : DependencyInjectionParams
