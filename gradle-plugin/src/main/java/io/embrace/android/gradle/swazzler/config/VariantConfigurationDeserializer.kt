/*
 * Turns a JSON configuration object into a VariantConfiguration through Gson, pairing the parsed
 * fields with the variant name and version given at construction. deserialize reads each top-level
 * key inside its own try block. Failures in app_id, api_token, sdk_config and unity are rethrown
 * as SwazzlerException. A bad ndk_enabled is only logged. The sdk_config object is checked by
 * validateSdkConfig, which uses validateBoolean and validateInteger on selected nested fields and
 * only logs what fails, and is then kept as JSON text.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Type

/**
 * Holds no state besides the logger and the two variant strings, which are copied unchanged into
 * every VariantConfiguration it builds.
 */
internal class VariantConfigurationDeserializer(
    val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?
) : JsonDeserializer<VariantConfiguration> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): VariantConfiguration {
        // This cast sits outside every try block, so a root that is not a JSON object fails with
        // Gson's own exception rather than a SwazzlerException.
        val jsonObject = json.asJsonObject

        // Each of these stays null when its key is absent, and VariantConfiguration receives that
        // null as is.
        var appId: String? = null
        var apiToken: String? = null
        var ndkEnabled: Boolean? = null
        var sdkConfig: String? = null
        var unityConfig: UnityConfig? = null

        try {
            if (jsonObject.has(JSON_APP_ID_KEY)) {
                // A JSON number is accepted and turned into text, so 123 becomes "123", while a
                // JSON null value makes asString throw, which the catch below wraps.
                appId = jsonObject[JSON_APP_ID_KEY].asString
            }
        } catch (e: Exception) {
            // The wrapped message names the key and carries the original exception's message, so a
            // build failure points at the faulty field.
            throw SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_APP_ID_KEY, e.localizedMessage))
        }

        try {
            if (jsonObject.has(JSON_API_TOKEN_KEY)) {
                apiToken = jsonObject[JSON_API_TOKEN_KEY].asString
            }
        } catch (e: Exception) {
            throw SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_API_TOKEN_KEY, e.localizedMessage))
        }

        try {
            if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                // validateBoolean accepts true, "TRUE" and 1, so each of these gives true.
                ndkEnabled = validateBoolean(jsonObject[JSON_NDK_ENABLED_KEY])
            }
        } catch (e: Exception) {
            // Unlike the other top-level keys, a bad value here does not stop deserialization: it
            // is logged and ndkEnabled stays null, so "yes" leaves it null.
            logger.error(String.format("The boolean field %s cannot be parsed. Please check the Embrace configuration file.", JSON_NDK_ENABLED_KEY))
        }

        try {
            if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                // A null value is rejected with its own message here, and the catch below wraps
                // that message once more.
                if (jsonObject[JSON_SDK_CONFIG_KEY].isJsonNull) {
                    throw SwazzlerException(String.format("The boolean field %s cannot be parsed. Please check the Embrace configuration file.", JSON_SDK_CONFIG_KEY))
                }
                val jsonSdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY)
                // validateSdkConfig catches its own errors and only logs them, so invalid nested
                // values still reach sdkConfig below.
                validateSdkConfig(jsonSdkConfig)
                // The section is stored as serialized JSON text, not as an object.
                sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString()
            }
        } catch (e: Exception) {
            throw SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_SDK_CONFIG_KEY, e.localizedMessage))
        }

        try {
            if (jsonObject.has(JSON_UNITY_KEY)) {
                // Any unity key, even an empty object, yields a non-null UnityConfig; the archive
                // name is set only when its key is present.
                val configBuilder = UnityConfig.newBuilder()
                val unityJson = jsonObject.getAsJsonObject(JSON_UNITY_KEY)
                if (unityJson.has(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY)) {
                    val symbolsArchiveName = unityJson[JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY].asString
                    // An empty name throws here, and the catch below adds the "unity config"
                    // prefix to the message.
                    if (symbolsArchiveName == null || symbolsArchiveName.isEmpty()) {
                        throw SwazzlerException("Failed to read Unity config. The unity:symbols_archive_name cannot be an empty string. Please set a valid value or remove the key from your embrace-config.json file.")
                    }
                    configBuilder.withSymbolsArchiveName(symbolsArchiveName)
                }
                unityConfig = configBuilder.build()
            }
        } catch (e: Exception) {
            throw SwazzlerException(String.format("An error occurred when reading %s config: %s", JSON_UNITY_KEY, e.localizedMessage))
        }

        // variantName and variantVersion come from the constructor, not from the JSON.
        return VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig, unityConfig, variantName, variantVersion)
    }

    /**
     * Each section is checked in its own try block, so a failure in one section is logged and the
     * later sections are still checked. A section that is not a JSON object makes asJsonObject
     * throw, and that is logged the same way.
     */
    @Throws(Exception::class)
    private fun validateSdkConfig(sdkConfigJson: JsonObject) {
        try {
            if (sdkConfigJson.has(JSON_CRASH_HANDLER_KEY) && sdkConfigJson[JSON_CRASH_HANDLER_KEY]
                .asJsonObject.has("enabled")
            ) {
                validateBoolean(
                    sdkConfigJson[JSON_CRASH_HANDLER_KEY]
                        .asJsonObject["enabled"]
                )
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_CRASH_HANDLER_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (sdkConfigJson.has(JSON_NETWORKING_KEY) && sdkConfigJson[JSON_NETWORKING_KEY]
                .asJsonObject
                .has("capture_request_content_length")
            ) {
                validateBoolean(
                    sdkConfigJson[JSON_NETWORKING_KEY]
                        .asJsonObject["capture_request_content_length"]
                )
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_NETWORKING_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (sdkConfigJson.has(JSON_SESSION_KEY)) {
                if (sdkConfigJson[JSON_SESSION_KEY].asJsonObject
                    .has("async_end")
                ) {
                    validateBoolean(
                        sdkConfigJson[JSON_SESSION_KEY].asJsonObject["async_end"]
                    )
                }
                // Only whether validateInteger throws matters here; its return value is discarded.
                if (sdkConfigJson[JSON_SESSION_KEY].asJsonObject
                    .has("max_session_seconds")
                ) {
                    val maxSessionSeconds =
                        sdkConfigJson[JSON_SESSION_KEY].asJsonObject["max_session_seconds"]
                    validateInteger(maxSessionSeconds)
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_SESSION_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (sdkConfigJson.has(JSON_STARTUP_KEY)) {
                if (sdkConfigJson[JSON_STARTUP_KEY].asJsonObject
                    .has("automatically_end")
                ) {
                    validateBoolean(
                        sdkConfigJson[JSON_STARTUP_KEY].asJsonObject["automatically_end"]
                    )
                }
                if (sdkConfigJson[JSON_STARTUP_KEY].asJsonObject
                    .has("take_screenshot")
                ) {
                    validateBoolean(
                        sdkConfigJson[JSON_STARTUP_KEY].asJsonObject["take_screenshot"]
                    )
                }
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_STARTUP_KEY,
                    e.localizedMessage
                )
            )
        }

        try {
            if (sdkConfigJson.has(JSON_TAPS_KEY) && sdkConfigJson[JSON_TAPS_KEY]
                .asJsonObject
                .has("capture_coordinates")
            ) {
                validateBoolean(
                    sdkConfigJson[JSON_TAPS_KEY]
                        .asJsonObject["capture_coordinates"]
                )
            }
        } catch (e: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_TAPS_KEY,
                    e.localizedMessage
                )
            )
        }
    }

    /**
     * Any failure of asInt, for example on the string "abc", is replaced by a JsonParseException
     * reading "Invalid integer", which drops the original cause.
     */
    @Throws(Exception::class)
    private fun validateInteger(json: JsonElement): Int {
        return try {
            json.asInt
        } catch (e: Exception) {
            throw JsonParseException("Invalid integer")
        }
    }

    /**
     * A null, object or array argument fails the JsonPrimitive cast and throws before any value is
     * read.
     */
    @Throws(Exception::class)
    fun validateBoolean(json: JsonElement?): Boolean {
        // We need to see the type before doing anything
        val primitive = json as JsonPrimitive

        // Accepts a boolean, a "true"/"false" string or the numbers 0/1
        if (primitive.isBoolean) {
            return json.asBoolean
        } else if (primitive.isString) {
            val asString = json.asString
            // The string is compared ignoring case, so "False" gives false and "yes" throws.
            return if (asString.equals("true", ignoreCase = true)) {
                true
            } else if (asString.equals("false", ignoreCase = true)) {
                false
            } else {
                throw JsonParseException("Invalid boolean")
            }
        }

        // Is a number, so we need to see value
        val asInt = json.asInt
        // Only the numbers 0 and 1 are valid here; 2 falls through to the throw below.
        if (asInt == 0) {
            return false
        } else if (asInt == 1) {
            return true
        }
        throw JsonParseException("Invalid boolean")
    }

    /**
     * These are the key names read from the configuration JSON.
     */
    companion object {
        // JSON name constants
        private const val JSON_APP_ID_KEY = "app_id"
        private const val JSON_API_TOKEN_KEY = "api_token"
        private const val JSON_SDK_CONFIG_KEY = "sdk_config"

        private const val JSON_NDK_ENABLED_KEY = "ndk_enabled"
        private const val JSON_CRASH_HANDLER_KEY = "crash_handler"
        private const val JSON_NETWORKING_KEY = "networking"
        private const val JSON_SESSION_KEY = "session"
        /**
         * The startup checks in validateSdkConfig read the key "startup_moment".
         */
        private const val JSON_STARTUP_KEY = "startup_moment"
        private const val JSON_TAPS_KEY = "taps"
        private const val JSON_UNITY_KEY = "unity"

        /**
         * This key is looked up inside the unity object, not at the top level.
         */
        private const val JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY = "symbols_archive_name"
        private const val JSON_ANR_KEY = "anr"
    }
}
