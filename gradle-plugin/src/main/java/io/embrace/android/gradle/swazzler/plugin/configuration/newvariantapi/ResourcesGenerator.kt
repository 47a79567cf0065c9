/*
 * Exposes the directory property for generated Embrace resources.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi

import org.gradle.api.file.DirectoryProperty

interface ResourcesGenerator {
    val generatedEmbraceResourcesDirectory: DirectoryProperty
}
