package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File

/**
 * Extracts the resources required to be injected back into the `build-info.xml` file of the application of interest.
 *
 * The receiver is the `build-info.xml` file produced by the Android build system.
 * @return a map of property names to their respective values.
 */
fun File.extractPropertiesFromBuildInfoFile(): Map<String, String> {
    val buildInfoContents = readText()
    // Only entries whose name starts with emb_ match; empty values and values containing '<' are
    // skipped.
    val pattern = """<string name="(emb_[^"]+)">([^<]+)</string>""".toRegex()

    // If a name appears twice, toMap keeps the later value.
    return pattern.findAll(buildInfoContents).map { matchResult ->
        (matchResult.groupValues[KEY_INDEX] to matchResult.groupValues[VALUE_INDEX])
    }.toMap()
}

private const val KEY_INDEX = 1
private const val VALUE_INDEX = 2
