/*
 * Checks how the upload tasks behave when the server refuses the token, answers with another
 * error, or has nothing to receive. The app helper turns on minify for release and ndk_enabled in
 * the config, so both the mapping upload task and the NDK upload task are there to run.
 */
package io.embrace.android.gradle.swazzler.uploads

import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import io.embrace.android.gradle.swazzler.plugin.TaskException
import java.io.File
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder

class UploadErrorsTest {
    private val tmp = TemporaryFolder()
    private val fixture = UploadsFixture(tmp)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(fixture)

    private fun app(token: String = TOKEN, host: String = fixture.server.url()) = fixture.app(
        config = fixture.config(token, """, "ndk_enabled": true"""),
        host = host
    ) { _, android -> android.buildTypes.getByName("release").isMinifyEnabled = true }

    /**
     * Writes a small text file at the path under buildDir and creates its folders; the content is
     * never checked.
     */
    private fun write(project: Project, path: String) = File(project.buildDir, path).apply {
        parentFile.mkdirs()
        writeText("content of $name")
    }

    private fun ndkSymbolsXml(project: Project) = File(project.buildDir, "generated/embrace/res/release/ndk/values/ndk_symbols.xml")

    @Test
    fun `a token the server refuses fails the task with the invalid token message`() {
        // The server was created with TOKEN, so any other token is refused.
        val project = app(token = "wrong-token")
        write(project, "intermediates/merged_native_libs/release/out/lib/x86/libgame.so")

        // The fixture rethrows the task failure's cause, so assertThrows receives the
        // TaskException itself.
        val e = assertThrows(TaskException::class.java) { fixture.run(project, "ndkUploadTaskRelease") }

        assertEquals(PluginErrorMessages.getInvalidApiTokenError(APP_ID, "wrong-token"), e.message)
        assertTrue(fixture.stored().isEmpty())
        // A refused token stops the task before anything is stored and before ndk_symbols.xml is
        // written.
        assertFalse(ndkSymbolsXml(project).exists())
    }

    @Test
    fun `other error statuses are reported and the build goes on`() {
        // No endpoint under this path: the server answers 404.
        val project = app(host = fixture.server.url() + "/elsewhere")
        // Written straight to the compressed output path, so the upload has its input without
        // running the compression task.
        write(project, "outputs/embrace/mapping/compressed/release/mapping.txt")
        write(project, "intermediates/merged_native_libs/release/out/lib/x86/libgame.so")

        fixture.run(project, "deobfuscationMappingUploadTaskRelease")
        fixture.run(project, "ndkUploadTaskRelease")

        assertTrue(fixture.stored().isEmpty())
        // Unlike a refused token, a 404 does not fail the task: nothing is stored, yet the NDK XML
        // is still written.
        assertTrue(ndkSymbolsXml(project).exists())
    }

    @Test
    fun `missing inputs skip the uploads`() {
        val project = app()

        fixture.run(project, "deobfuscationMappingUploadTaskRelease")
        fixture.run(project, "ndkUploadTaskRelease")

        assertTrue(fixture.stored().isEmpty())
        // With no input files, neither task uploads anything and no XML is written.
        assertFalse(ndkSymbolsXml(project).exists())
    }
}
