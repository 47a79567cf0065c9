/*
 * Reads the JS bundle as text and the sourcemap as parsed JSON, and writes both under two keys of
 * one JSON object to the output file. It then uploads that file as a multipart form with the app
 * id, token and build id. If either input is unset or missing on disk, the task returns before
 * writing anything. An I/O failure of the upload is logged and reported but leaves the task
 * successful; a TaskException is reported and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

/**
 * Combines the React Native JS bundle and its sourcemap into one JSON file and uploads it.
 */
open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {

    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /**
     * Optional, so an unset bundle reaches onRun as null instead of failing Gradle's input
     * validation.
     */
    @get:Optional
    @get:InputFiles
    val bundleFileProperty: RegularFileProperty = objects.fileProperty()

    @get:Optional
    @get:InputFiles
    val sourceMapInputFileProperty: RegularFileProperty = objects.fileProperty()

    /**
     * Rewritten on every run that finds both inputs.
     */
    @get:OutputFile
    val sourceMapJsonFileProperty: RegularFileProperty = objects.fileProperty()

    override fun onRun() {
        val bundleFile = bundleFileProperty.asFile.orNull
        val sourceMapFile = sourceMapInputFileProperty.asFile.orNull
        // Both inputs must exist. For example, a bundle with no sourcemap skips the task, and the
        // output file is not written.
        if (bundleFile?.exists() != true || sourceMapFile?.exists() != true) {
            logger.info("React Native bundle or sourcemap not found, skipping the sourcemap upload.")
            return
        }

        val provider = dependencyInjectionProvider.get()
        val json = JsonObject()
        // The bundle goes in as one string value; Gson escapes its quotes and newlines when
        // serializing.
        json.addProperty(KEY_BUNDLE, bundleFile.readText())
        // parseString throws on malformed sourcemap JSON. That call sits outside the try below, so
        // such an error fails the task.
        json.add(KEY_SOURCEMAP, JsonParser.parseString(sourceMapFile.readText()))
        val outputFile = sourceMapJsonFileProperty.asFile.get()
        // The result of mkdirs is ignored; a failure then surfaces as an exception from writeText.
        outputFile.parentFile.mkdirs()
        outputFile.writeText(provider.gson.toJson(json))

        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId.get())
            .addFormDataPart(KEY_API_TOKEN, apiToken.get())
            .addFormDataPart(KEY_BUILD_ID, buildId.get())
            .addFormDataPart(KEY_MAPPING_FILE, outputFile.name, outputFile.asRequestBody("application/json".toMediaType()))
            .build()
        try {
            // The endpoint taken from the configuration applies only when no upload URL is set.
            executeUpload(urlSymbolUpload.getOrElse(EmbraceEndpoint.SOURCE_MAP.urlFor(provider.config)), body, object : UploadResponse {
                override fun onResponse(responseBody: ResponseBody?) {
                    logger.info("React Native sourcemap uploaded.")
                }

                // An error response is only logged as a warning here.
                override fun onError(message: String, responseCode: Int) {
                    logger.warn(message)
                }
            })
        } catch (e: TaskException) {
            // Rethrown after reporting, so the task fails.
            onException(e)
            throw e
        } catch (e: IOException) {
            // Only an invalid token fails the build; an unreachable service is reported.
            logger.error("Failed uploading the React Native sourcemap", e)
            onException(e)
        }
    }

    companion object {
        /**
         * Keys of the combined JSON, for example {"bundle": "...", "sourcemap": {...}}.
         */
        const val KEY_BUNDLE = "bundle"
        const val KEY_SOURCEMAP = "sourcemap"
    }
}
