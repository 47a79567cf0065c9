/*
 * Hashes each native library of the variant with SHA-1 and uploads it as a multipart form keyed by
 * architecture and that hash. It then writes a string resource holding the map of architecture to
 * library name to hash, as Base64 of its JSON. Libraries come from the merged native libraries and
 * from an optional symbols directory. Both are keyed by (ABI directory, library name without .sym
 * or .dbg), so a symbols file replaces the library with the same key. An I/O failure is logged and
 * the resource is still written; a TaskException stops the task.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.common.hash.Hashing
import com.google.common.io.Files
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import java.io.File
import java.io.IOException
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/**
 * Uploads the symbols of the variant's native libraries and writes values/ndk_symbols.xml, which
 * tells the SDK the symbol id of each library by architecture. In a Unity project the IL2CPP
 * symbol files take the place of the stripped libraries of the same name.
 */
open class NdkUploadTask : GradleUploadTask(), ResourcesGenerator {

    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    /**
     * Root of the generated resources; the file is written to its values subdirectory.
     */
    @get:OutputDirectory
    override val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /**
     * Sent with every upload as the build id form field.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /**
     * When false, the task returns at once and writes no resource file either.
     */
    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * The merged native libraries of the variant, laid out as <abi>/<library>.so.
     */
    @get:InputFiles
    val nativeLibraries: ConfigurableFileCollection = objects.fileCollection()

    /**
     * The Unity IL2CPP symbols, laid out as <abi>/<library>[.sym|.dbg].so.
     */
    @get:Optional
    @get:InputFiles
    val unitySymbolsDir: DirectoryProperty = objects.directoryProperty()

    override fun onRun() {
        if (!ndkEnabled.get()) {
            logger.info("NDK is not enabled, skipping the upload of native symbols.")
            return
        }
        // A later entry replaces an earlier one, so the Unity symbols win over the stripped libraries.
        val libraries = findLibraries(nativeLibraries.asFileTree.files) +
            findLibraries(unitySymbolsDir.orNull?.asFileTree?.files.orEmpty())
        // With no libraries, no resource file is written at all.
        if (libraries.isEmpty()) {
            logger.info("No native libraries found, skipping the upload of native symbols.")
            return
        }

        // Sorted maps keep the resource content in a stable order. For example, arm64-v8a comes
        // before armeabi-v7a, and libraries are sorted by name within each ABI, so equal inputs
        // give the same Base64 text.
        val symbols = sortedMapOf<String, MutableMap<String, String>>()
        try {
            // Each entry is recorded before its upload. An I/O error ends the loop, so the
            // resource then lists the libraries up to and including the failing one, and none
            // after it.
            libraries.forEach { (key, file) ->
                val id = Files.asByteSource(file).hash(Hashing.sha1()).toString()
                // For example, key (x86, libfoo.so) gives symbols[x86][libfoo.so] = hash.
                symbols.getOrPut(key.first) { sortedMapOf() }[key.second] = id
                upload(key.first, key.second, id, file)
            }
        } catch (e: TaskException) {
            // Reported and then rethrown, so the task fails before any resource is written.
            onException(e)
            throw e
        } catch (e: IOException) {
            // Only an invalid token fails the build; an unreachable service is reported.
            logger.error("Failed uploading native symbols", e)
            // Reported without rethrowing, so execution continues and writes the resource from
            // what was collected.
            onException(e)
        }
        writeResources(symbols)
    }

    /**
     * Keeps only files whose parent directory is one of the four ABIs and whose name ends in .so.
     * For example, x86_64/libfoo.dbg.so becomes key (x86_64, libfoo.so). If two files map to one
     * key, associateBy keeps the last.
     */
    private fun findLibraries(files: Set<File>): Map<Pair<String, String>, File> = files
        .filter { it.parentFile.name in ARCHITECTURES && LIBRARY.matches(it.name) }
        .associateBy { it.parentFile.name to LIBRARY.replace(it.name, "$1.so") }

    /**
     * The form part carries the library name as its file name and streams the file as an octet
     * stream.
     */
    private fun upload(arch: String, library: String, id: String, file: File) {
        val config = dependencyInjectionProvider.get().config
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(KEY_APP_ID, appId.get())
            .addFormDataPart(KEY_API_TOKEN, apiToken.get())
            .addFormDataPart(KEY_BUILD_ID, buildId.get())
            .addFormDataPart(KEY_ARCH, arch)
            .addFormDataPart(KEY_SYMBOL_ID, id)
            .addFormDataPart(KEY_MAPPING_FILE, library, file.asRequestBody(OCTET_STREAM))
            .build()
        // The endpoint taken from the configuration applies only when no upload URL is set.
        executeUpload(urlSymbolUpload.getOrElse(EmbraceEndpoint.NDK.urlFor(config)), body, object : UploadResponse {
            override fun onResponse(responseBody: ResponseBody?) {
                logger.info("Symbols of $arch/$library uploaded.")
            }

            // An error response is only logged as a warning here, so this callback neither fails
            // the task nor stops the remaining uploads.
            override fun onError(message: String, responseCode: Int) {
                logger.warn(message)
            }
        })
    }

    private fun writeResources(symbols: Map<String, Map<String, String>>) {
        val valuesDir = generatedEmbraceResourcesDirectory.dir("values").get().asFile
        // A missing values directory is created; if that fails, the task fails.
        if (!valuesDir.exists() && !valuesDir.mkdirs()) {
            throw TaskException("Could not create $valuesDir")
        }
        // The JSON of the nested map, for example {"arm64-v8a":{"libfoo.so":"<hash>"}}, is Base64
        // encoded. Base64 uses no XML special characters, so the value sits in the string element
        // without escaping.
        val encoded = Base64.getEncoder().encodeToString(dependencyInjectionProvider.get().gson.toJson(symbols).toByteArray())
        // The file is overwritten on every run that gets this far.
        File(valuesDir, FILE_NDK_SYMBOLS_XML).writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" +
                "    <string name=\"$RESOURCE_NDK_SYMBOLS\">$encoded</string>\n</resources>\n"
        )
    }

    companion object {
        /**
         * The resource file name and the string resource name the hashes are written under.
         */
        const val FILE_NDK_SYMBOLS_XML = "ndk_symbols.xml"
        const val RESOURCE_NDK_SYMBOLS = "emb_ndk_symbols"
        /**
         * Form field names for the architecture and the symbol hash.
         */
        const val KEY_ARCH = "arch"
        const val KEY_SYMBOL_ID = "sym"

        /**
         * Only these ABI directory names are read; files in any other directory are ignored.
         */
        private val ARCHITECTURES = setOf("armeabi-v7a", "arm64-v8a", "x86", "x86_64")

        // libil2cpp.so, libil2cpp.sym.so and libil2cpp.dbg.so all name libil2cpp.so.
        private val LIBRARY = Regex("""^(.+?)(\.sym|\.dbg)?\.so$""")
        /**
         * Media type of the uploaded library file.
         */
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
    }
}
