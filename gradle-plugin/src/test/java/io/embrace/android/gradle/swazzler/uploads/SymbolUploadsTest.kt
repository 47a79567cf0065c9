/*
 * Covers the plugin's four symbol uploads for a release build: the R8 mapping, native libraries,
 * Unity IL2CPP symbols, and React Native bundle with sourcemap. Each test writes input files where
 * the tasks read them and runs the tasks through the fixture. It then reads back what the server
 * stored under APP_ID/buildId/kind/. The NDK tests also decode emb_ndk_symbols, which is Base64 of
 * a JSON map from ABI to file name to SHA-1.
 */
package io.embrace.android.gradle.swazzler.uploads

import com.github.luben.zstd.ZstdInputStream
import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.extractPropertiesFromBuildInfoFile
import java.io.File
import java.util.Base64
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder

class SymbolUploadsTest {
    private val tmp = TemporaryFolder()
    private val fixture = UploadsFixture(tmp)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(fixture)

    @Test
    fun `the R8 mapping is compressed with zstd and uploaded`() {
        val project = fixture.app { _, android -> android.buildTypes.getByName("release").isMinifyEnabled = true }
        val mapping = File(project.buildDir, "outputs/mapping/release/mapping.txt")
        mapping.parentFile.mkdirs()
        mapping.writeText("com.example.Foo -> a:\n    void bar() -> b\n")

        // With actions off the minify task is only marked as executed; the mapping written above
        // stands in for its output.
        fixture.run(project, "minifyReleaseWithR8", actions = false)
        // Compression runs first because the upload sends the compressed file; the stored bytes
        // must unpack with zstd to the exact mapping written above.
        fixture.run(project, "deobfuscationMappingCompressionTaskRelease")
        fixture.run(project, "deobfuscationMappingUploadTaskRelease")

        val stored = fixture.stored().getValue("$APP_ID/${fixture.buildId(project, "release")}/mapping/mapping.txt")
        assertArrayEquals(mapping.readBytes(), ZstdInputStream(stored.inputStream()).use { it.readBytes() })
    }

    @Test
    fun `the NDK task uploads the native libraries' symbols and writes ndk_symbols xml`() {
        val project = fixture.app(config = fixture.config(extra = """, "ndk_enabled": true"""))
        val lib = File(project.buildDir, "intermediates/merged_native_libs/release/out/lib/arm64-v8a/libc++_shared.so")
        lib.parentFile.mkdirs()
        // Begins with the ELF magic 0x7f 'E' 'L' 'F', followed by three filler bytes.
        lib.writeBytes(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 1, 2, 3))

        fixture.run(project, "ndkUploadTaskRelease")

        val stored = fixture.stored().getValue("$APP_ID/${fixture.buildId(project, "release")}/ndk/arm64-v8a/libc++_shared.so")
        assertArrayEquals(lib.readBytes(), stored.readBytes())
        assertEquals(mapOf("arm64-v8a" to mapOf("libc++_shared.so" to sha1(lib))), ndkSymbols(project, "release"))
    }

    @Test
    fun `the IL2CPP symbols of a Unity export are uploaded by the NDK task`() {
        val export = tmp.newFolder("export")
        // The symbols sit in the export's unityLibrary module, outside the app project, and their
        // name carries .sym.so.
        val symbol = File(export, "unityLibrary/symbols/armeabi-v7a/libil2cpp.sym.so")
        symbol.parentFile.mkdirs()
        symbol.writeText("il2cpp symbols")
        val root = ProjectBuilder.builder().withProjectDir(export).build()
        // The app is the launcher module of the export root, so the plugin has to find the symbols
        // in a sibling folder.
        val project = fixture.app(File(export, "launcher"), parent = root)

        fixture.run(project, "ndkUploadTaskRelease")

        // The .sym part is dropped: libil2cpp.sym.so is stored and listed as libil2cpp.so, while
        // the hash is taken of the .sym.so file itself.
        val stored = fixture.stored().getValue("$APP_ID/${fixture.buildId(project, "release")}/ndk/armeabi-v7a/libil2cpp.so")
        assertEquals("il2cpp symbols", stored.readText())
        assertEquals(mapOf("armeabi-v7a" to mapOf("libil2cpp.so" to sha1(symbol))), ndkSymbols(project, "release"))
    }

    @Test
    fun `the React Native bundle and sourcemap are combined and uploaded`() {
        val rn = tmp.newFolder("rn")
        // The react-native folder sits under node_modules two levels above the app module, which
        // lives at rn/android/app.
        File(rn, "node_modules/react-native").mkdirs()
        val project = fixture.app(File(rn, "android/app")) { project, _ ->
            project.extensions.extraProperties["react"] = mutableMapOf<String, Any?>()
            project.tasks.register("copyReleaseBundledJs")
        }
        val bundle = File(project.buildDir, "generated/assets/react/release/index.android.bundle")
        val map = File(project.buildDir, "generated/sourcemaps/react/release/index.android.bundle.map")
        bundle.parentFile.mkdirs()
        map.parentFile.mkdirs()
        bundle.writeText("var a=1;")
        map.writeText("""{"version":3,"mappings":"AAAA"}""")

        // Resolving the copy task's dependencies registers the generator, when package<Variant> exists.
        val copy = project.tasks.getByName("copyReleaseBundledJs")
        // The copy task must depend on the generator and on nothing else.
        assertEquals(setOf("embraceRNSourcemapGeneratorForRelease"), copy.taskDependencies.getDependencies(copy).map { it.name }.toSet())
        fixture.run(project, "embraceRNSourcemapGeneratorForRelease")

        // One JSON file holds both parts: the bundle as a string and the sourcemap as a nested
        // object.
        val stored = fixture.stored().getValue("$APP_ID/${fixture.buildId(project, "release")}/sourcemap/sourcemap.json")
        val json = JsonParser.parseString(stored.readText()).asJsonObject
        assertEquals("var a=1;", json["bundle"].asString)
        assertEquals("AAAA", json["sourcemap"].asJsonObject["mappings"].asString)
    }

    /**
     * Lower-case hex SHA-1 of the whole file, as Guava's HashCode.toString renders it.
     */
    private fun sha1(file: File) = Files.asByteSource(file).hash(Hashing.sha1()).toString()

    /**
     * Takes emb_ndk_symbols from the variant's ndk_symbols.xml, Base64-decodes it and parses the
     * JSON; Gson yields nested maps, so they compare directly with the expected maps.
     */
    private fun ndkSymbols(project: Project, variant: String): Map<*, *> {
        val xml = File(project.buildDir, "generated/embrace/res/$variant/ndk/values/ndk_symbols.xml")
        val encoded = xml.extractPropertiesFromBuildInfoFile().getValue("emb_ndk_symbols")
        return Gson().fromJson(String(Base64.getDecoder().decode(encoded)), Map::class.java)
    }
}
