/*
 * Unlike the per-variant actions, it touches no variant entry and overwrites the project-level
 * config property each time it runs.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

/**
 * Puts the plugin-wide [Config] into the extension; it is the same for every variant.
 */
class ConfigToEmbraceExtensionInternal(private val config: Config) : Action<EmbraceExtensionInternal> {
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.config.set(config)
    }
}
