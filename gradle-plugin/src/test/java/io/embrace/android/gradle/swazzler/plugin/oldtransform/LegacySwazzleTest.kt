/*
 * Exercises the legacy Javassist swazzling path without a real build. The test sources are
 * compiled once and split into JARs by package prefix, plus a directory of app classes. These are
 * fed to SwazzleTransform through proxy stubs of AGP's transform interfaces. Results are checked
 * by loading the output with a class loader and running methods that append to a call log, so a
 * swazzled method records its hook before its body. A fresh SmartSwazzlingManager reads back the
 * rules file that the generate task writes. The last tests drive SwazzleManifest and Swazzler
 * directly for constructor directives and error messages.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifestException
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.instrumentation.appProject
import io.embrace.android.gradle.swazzler.instrumentation.classFile
import io.embrace.android.gradle.swazzler.instrumentation.compileSources
import io.embrace.android.gradle.swazzler.instrumentation.evaluate
import io.embrace.android.gradle.swazzler.instrumentation.loader
import io.embrace.android.gradle.swazzler.instrumentation.run
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.util.HashUtils
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import javassist.ClassPool
import org.gradle.api.Project
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * With embrace.useAsmTransformApi=false the plugin registers SwazzleTransform and the
 * swazzling rules tasks; the transform swazzles what the directives name and copies the rest.
 */
class LegacySwazzleTest {

    /**
     * JUnit creates a new instance for each test, so every test compiles again and gets fresh JARs
     * and directories.
     */
    private val classes = compileSources()
    private val androidJar = jar("android/")
    private val jars = listOf("sdk" to jar("io/"), "okhttp" to jar("okhttp3/"), "firebase" to jar("com/"))
    /**
     * The app package is copied into its own directory so that the directory input holds only app
     * classes, not the whole compiled tree.
     */
    private val appDir = Files.createTempDirectory("app-classes").toFile().also { File(classes, "app").copyRecursively(File(it, "app")) }

    /**
     * Each JAR holds only the class files whose relative path starts with prefix, kept as entry
     * names, for example okhttp3/OkHttpClient$Builder.class.
     */
    private fun jar(prefix: String): File = File.createTempFile("input", ".jar").also { jar ->
        JarOutputStream(jar.outputStream()).use { out ->
            classes.walk().filter { it.isFile && it.relativeTo(classes).path.startsWith(prefix) }.forEach {
                out.putNextEntry(ZipEntry(it.relativeTo(classes).path)); out.write(it.readBytes()); out.closeEntry()
            }
        }
    }

    /** An implementation of [T] answering each named method with the value, or the function's result. */
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> stub(vararg answers: Pair<String, Any?>): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, args ->
            answers.toMap()[m.name].let { if (it is Function1<*, *>) (it as (Array<Any?>) -> Any?)(args ?: emptyArray()) else it }
        } as T

    /** AGP's part: the inputs (a directory and JARs), the output provider and the context. */
    private fun invocation(out: File, tmp: File, variant: String = "debug", withClasses: Boolean = true) = stub<TransformInvocation>(
        "getContext" to stub<Context>("getVariantName" to variant, "getTemporaryDir" to tmp),
        "getInputs" to listOf(stub<TransformInput>(
            "getDirectoryInputs" to listOf(stub<DirectoryInput>("getName" to "app-classes", "getFile" to appDir, "getScopes" to emptySet<Any>())).filter { withClasses },
            "getJarInputs" to jars.map { (name, file) -> stub<JarInput>("getName" to name, "getFile" to file, "getScopes" to emptySet<Any>()) }
        )),
        "getReferencedInputs" to emptyList<TransformInput>(),
        "getOutputProvider" to stub<TransformOutputProvider>(
            "deleteAll" to { _: Array<Any?> -> out.deleteRecursively() },
            "getContentLocation" to { a: Array<Any?> -> File(out, a[0] as String + if (a[3] == Format.JAR) ".jar" else "") }
        )
    )

    /** The plugin as applied; AGP's boot class path is the SDK stand-in's (android.jar, core-lambda-stubs.jar). */
    private fun project(swazzler: SwazzlerExtension.() -> Unit = {}): Project = appProject(false, swazzler).also { it.evaluate() }

    /**
     * With the legacy transform the plugin registers exactly one transform, and single() fails if
     * there is any other count.
     */
    private fun Project.transform() = extensions.getByType(AppExtension::class.java).transforms.single() as SwazzleTransform

    /**
     * The task's actions run directly, in order, with no dependencies and no up-to-date checks.
     */
    private fun Project.runTask(name: String) = tasks.getByName(name).let { task -> task.actions.forEach { it.execute(task) } }

    /**
     * Copied means byte-identical to the compiled input, so the transform left the class
     * untouched.
     */
    private fun assertCopied(out: File, vararg names: String) = names.forEach {
        assertArrayEquals(it, classFile(classes, it).readBytes(), classFile(File(out, "app-classes"), it).readBytes())
    }

    private fun assertJarCopied(out: File, jar: String) =
        assertArrayEquals(jar, jars.toMap().getValue(jar).readBytes(), File(out, "$jar.jar").readBytes())

    /**
     * The loader reads the transform's output: the class directory, every output JAR by its input
     * name, and the android stubs for platform types such as View.
     */
    private fun outputLoader(out: File) = loader(File(out, "app-classes"), *jars.map { File(out, it.first + ".jar") }.toTypedArray(), androidJar)

    @Test
    fun `transform swazzles the directives' classes, rules skip what the last run left alone`() {
        val project = project()
        // Each of the four legacy tasks is registered per variant, with the variant name as
        // suffix.
        for (prefix in listOf("cleanEmbraceProjectFor", "cleanEmbraceSwazzlingRulesFor", "generateEmbraceSwazzlingRulesFor", "transformClassesWithSwazzleFor")) {
            assertTrue(prefix, project.tasks.names.contains(prefix + "Debug"))
        }
        val out = Files.createTempDirectory("out").toFile()
        // No rules file exists yet, so this first run processes every input.
        project.transform().transform(invocation(out, Files.createTempDirectory("tmp").toFile()))

        val loader = outputLoader(out)
        // Each list is the call log in order: the hook from the directive runs before the original
        // body's entry.
        assertEquals(listOf("hook:onClick", "body:Click"), run(loader, "app.Click", "onClick"))
        assertEquals(listOf("hook:onLongClick", "body:LongClick"), run(loader, "app.LongClick", "onLongClick"))
        assertEquals(listOf("hook:onPageStarted", "body:Web"), run(loader, "app.Web", "onPageStarted"))
        assertEquals(listOf("hook:onPageFinished"), run(loader, "app.Web", "onPageFinished"))
        assertEquals(listOf("hook:onMessageReceived", "body:Fcm"), run(loader, "app.Fcm", "onMessageReceived"))
        // Classes inside JARs are swazzled too: the okhttp builder's build is wrapped in the
        // output okhttp JAR.
        assertEquals(listOf("hook:onBuild", "body:build"), run(loader, "okhttp3.OkHttpClient\$Builder", "build"))
        val click = loader.loadClass("app.Click")
        // Swazzling leaves a private onClick$swazzle0(View) beside onClick and adds a static
        // $_classId that holds the CRC32 hash of the class name.
        assertTrue(Modifier.isPrivate(click.getDeclaredMethod("onClick\$swazzle0", loader.loadClass("android.view.View")).modifiers))
        assertEquals(HashUtils.generateCrc32Hash("app.Click"), click.getDeclaredField("\$_classId").apply { isAccessible = true }.get(null))
        // Plain matches no directive; NoOnClick matches one but fails to swazzle (no onClick to wrap).
        assertCopied(out, "app.Plain", "app.NoOnClick")
        // The SDK JAR matches no directive and comes out byte-identical.
        assertJarCopied(out, "sdk")

        // Rules: the generate task saves what the run recorded; JARs with nothing swazzled are skipped whole.
        val rulesFile = File(project.projectDir, "embrace-swazzling-rules.json")
        project.runTask("generateEmbraceSwazzlingRulesForDebug")
        // Whitespace is stripped so that any formatting of the JSON passes. sdk mapped to a lone
        // "*" marks the whole JAR as skippable.
        assertTrue(rulesFile.readText(), rulesFile.readText().replace(Regex("\\s"), "").contains("\"sdk\":[\"*\"]"))
        val tmp = Files.createTempDirectory("tmp").toFile()
        // A new manager reads the saved rules, as a later build would.
        val manager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))
        SwazzleTransform(project, project.extensions.getByType(SwazzlerExtension::class.java), manager).transform(invocation(out, tmp))
        // Temporary folders appear only for processed JARs: okhttp and firebase each get a folder
        // under their own name and a swazzled- one, while the skipped sdk gets none.
        assertEquals(setOf("okhttp", "swazzled-okhttp", "firebase", "swazzled-firebase"), tmp.list()!!.toSet())
        // A skipped JAR is still copied to the output unchanged.
        assertJarCopied(out, "sdk")
        // After the second run into the same output, the app classes are still swazzled.
        assertEquals(listOf("hook:onClick", "body:Click"), run(outputLoader(out), "app.Click", "onClick"))

        project.runTask("cleanEmbraceSwazzlingRulesForDebug")
        assertFalse(rulesFile.exists())
        // A rules file without a version is ignored.
        rulesFile.writeText("{\"r\": {\"sdk\": [\"*\"]}}")
        assertFalse(SmartSwazzlingManager(SwazzlerRulesFileStorage(project)).shouldSkipJar("sdk"))
    }

    @Test
    fun `skip lists, encoded file names and a disabled variant`() {
        // The extension is configured before evaluation, so the registered transform sees these
        // settings.
        val transform = project {
            jarSkipList.add("okhttp")
            // The anchor matters: LongClick also contains Click but stays swazzled, while Click is
            // copied unchanged.
            classSkipList.add("^Click")
            encodeExtractedFileNames.set(true)
            // release is excluded only from swazzling; the transform still runs for it and copies
            // every input.
            swazzlingDisabledVariants.add("release")
        }.transform()
        val out = Files.createTempDirectory("out").toFile()
        val tmp = Files.createTempDirectory("tmp").toFile()
        transform.transform(invocation(out, tmp))
        // A skip-listed JAR is copied whole even though it holds a class that a directive names.
        assertJarCopied(out, "okhttp")
        assertCopied(out, "app.Click")
        assertEquals(listOf("hook:onLongClick", "body:LongClick"), run(outputLoader(out), "app.LongClick", "onLongClick"))
        // Extracted class files are encoded (upper case escaped), the rebuilt JAR has the original names.
        assertTrue(File(tmp, "swazzled-firebase/com/google/firebase/messaging/_firebase_messaging_service.encoded.class").isFile)
        // Only class entry names are compared, because the swazzled firebase JAR's bytes differ
        // from the input.
        val names = { f: File -> JarFile(f).use { j -> j.entries().toList().map { it.name }.filter { it.endsWith(".class") }.toSet() } }
        assertEquals(names(jars.toMap().getValue("firebase")), names(File(out, "firebase.jar")))
        assertEquals(listOf("hook:onMessageReceived", "body:Fcm"), run(outputLoader(out), "app.Fcm", "onMessageReceived"))

        // The same transform instance runs again for release, where every input must come out
        // byte-identical.
        transform.transform(invocation(out, tmp, variant = "release"))
        jars.forEach { assertJarCopied(out, it.first) }
        assertCopied(out, "app.Click", "app.LongClick", "app.Web", "app.Fcm")
        // With no class directory to create it first, skipped JARs still land in a new output folder.
        val clean = File(out, "clean")
        // withClasses = false drops the directory input, leaving only JARs to write into the
        // missing folder.
        transform.transform(invocation(clean, tmp, variant = "release", withClasses = false))
        jars.forEach { assertJarCopied(clean, it.first) }
    }

    @Test
    fun `a constructor directive's body keeps the code inserted around it`() {
        // Each snippet appends its label to the shared call log, so the recorded order shows where
        // each piece ran.
        val log = { s: String -> "io.embrace.android.embracesdk.hooks.Calls.LOG.add(\"$s\");" }
        val manifest = SwazzleManifest(Config())
        // This directive targets Plain's no-argument constructor: it replaces the body and adds
        // code before super, after super and after the body.
        manifest.register(mapOf("class" to "app.Plain", "constructors" to listOf(mapOf("signature" to "()V",
            "body" to "public Plain() { super(); ${log("body")} }", "pre-super" to log("pre-super"),
            "post-super" to log("post-super"), "post-body" to log("post-body")))))
        val pool = ClassPool(true).apply { appendClassPath(classes.path) }
        val out = Files.createTempDirectory("swazzled").toFile()
        // Swazzler rewrites the class inside the pool, and the result is written to out as a class
        // file.
        pool.get("app.Plain").apply { Swazzler(pool, manifest).swazzleClass(this, manifest.classes.getValue("app.Plain")) }.writeFile(out.path)
        // Building the instance logs the four constructor pieces first, in that order. body:Plain
        // then comes from onClick itself.
        assertEquals(listOf("pre-super", "post-super", "body", "post-body", "body:Plain"), run(loader(out, classes), "app.Plain", "onClick"))
    }

    @Test
    fun `directive errors`() {
        val manifest = SwazzleManifest(Config())
        // A blank method name is rejected at registration, before any class is touched.
        val blank = runCatching { manifest.register(mapOf("class" to "a.B", "methods" to listOf(mapOf("name" to " ", "signature" to "()V", "body" to "x")))) }
        assertEquals("Method name is null or blank.", (blank.exceptionOrNull() as SwazzleManifestException).message)
        // When a directive names both a class and an interface, its type cannot be determined.
        val both = runCatching { manifest.register(mapOf("class" to "a.B", "interface" to "a.C")) }
        assertEquals("Directive type could not be determined.", (both.exceptionOrNull() as SwazzleManifestException).message)

        // This directive registers without error. Its unknown $.FOO macro fails only when Swazzler
        // expands it, and the macro's name appears in the message.
        manifest.register(mapOf("class" to "app.Plain", "methods" to listOf(
            mapOf("name" to "onClick", "signature" to "(Landroid/view/View;)V", "body" to "public void onClick(android.view.View v) { \$.FOO(\$\$); }")
        )))
        val pool = ClassPool(true).apply { appendClassPath(classes.path) }
        val unknown = runCatching { Swazzler(pool, manifest).swazzleClass(pool.get("app.Plain"), manifest.classes.getValue("app.Plain")) }
        assertTrue(unknown.exceptionOrNull()!!.message, unknown.exceptionOrNull() is SwazzlerException && "macro=FOO" in unknown.exceptionOrNull()!!.message!!)
    }
}
