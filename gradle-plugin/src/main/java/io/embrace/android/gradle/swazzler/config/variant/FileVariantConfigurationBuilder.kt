/*
 * Supplies a variant's configuration lazily. buildProvider wraps a lookup-and-parse in a Gradle
 * provider. findConfigFile asks each finder in turn for an existing embrace-config.json, and parse
 * hands that file's text to Gson, with a deserializer that is also given the variant's name and
 * version name. Nothing reads the disk until the provider is queried.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationDeserializer
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * The name looked for in every candidate folder, and the name that the missing-file error reports.
 */
const val CONFIG_FILE_NAME = "embrace-config.json"

/**
 * Reads the variant's embrace-config.json from the most specific source folder that holds one, in
 * Android's source set priority: src/<variant>, src/<build type>, src/<flavor>, each
 * src/<product flavor>, then src/main.
 * No such file leaves the provider without a value.
 */
class FileVariantConfigurationBuilder(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory
) : VariantConfigurationBuilder() {
    /**
     * Also handed to the deserializer, so parse messages go to the same logger.
     */
    private val logger = Logger.newLogger(FileVariantConfigurationBuilder::class.java)

    override fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfiguration> {
        // `by lazy` runs the search and the parse once per provider, on the first query. A null
        // result is cached too, so a missing file is searched for only once.
        val configuration by lazy { findConfigFile(variant)?.let { parse(it, variant) } }
        // A provider whose lambda returns null has no value, so callers need getOrNull or
        // isPresent; get would throw.
        return providerFactory.provider { configuration }
    }

    private fun findConfigFile(variant: AndroidCompactedVariantData): File? {
        // The list order sets the priority. firstNotNullOfOrNull stops at the first finder that
        // returns a file, so the variant-name finder's file wins over the default finder's even
        // when both exist.
        val file = listOf(
            VariantNameConfigurationFileFinder(variant, projectDirectory),
            VariantBuildTypeConfigurationFileFinder(variant, projectDirectory),
            VariantFlavorConfigurationFileFinder(variant, projectDirectory),
            VariantProductFlavorsConfigurationFileFinder(variant, projectDirectory),
            DefaultConfigurationFileFinder(projectDirectory)
        ).firstNotNullOfOrNull { it.find(CONFIG_FILE_NAME) }
        // A missing file is logged at error level but does not throw; the provider is simply left
        // without a value.
        if (file == null) {
            logger.error("No $CONFIG_FILE_NAME found for variant=${variant.name} under ${projectDirectory.asFile}/src")
        } else {
            logger.info("Using $file for variant=${variant.name}")
        }
        return file
    }

    /**
     * A fresh Gson is built for each parse because the deserializer is bound to this variant's
     * name and version name.
     */
    private fun parse(file: File, variant: AndroidCompactedVariantData): VariantConfiguration =
        GsonBuilder()
            .registerTypeAdapter(
                VariantConfiguration::class.java,
                VariantConfigurationDeserializer(logger, variant.name, variant.versionName)
            )
            .create()
            .fromJson(file.readText(), VariantConfiguration::class.java)
}
