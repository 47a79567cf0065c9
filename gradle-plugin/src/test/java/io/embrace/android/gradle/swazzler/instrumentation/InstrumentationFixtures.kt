/*
 * Builds the fixtures the instrumentation tests share. SOURCES holds Java source text for each
 * class, compileSources compiles it with the JDK compiler, loader and classFile locate and load
 * the output, run invokes a method and returns what was recorded, and appProject creates an
 * Android application project with the plugin applied. Calls are recorded in the static LOG list
 * of the Calls class, so each ClassLoader has its own list, and run clears it before every call.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.plugin.SwazzlerPlugin
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import javax.tools.ToolProvider
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals

/*
 * Shared by the instrumentation tests: test-only stand-ins for the Android, OkHttp and Firebase
 * types and for the SDK hooks (which record their calls in Calls.LOG), app classes using them, and
 * an Android app project with the plugin applied.
 */

private const val HOOKS = "io.embrace.android.embracesdk.hooks"
/**
 * Spliced into generated sources as the start of a call, so "$LOG(\"body:Click\")" adds
 * "body:Click" to Calls.LOG.
 */
private const val LOG = "$HOOKS.Calls.LOG.add"

/**
 * Each spec is "name|parameters". For example, "onBuild|okhttp3.OkHttpClient.Builder b" gives a
 * public static onBuild that records "hook:onBuild". A spec without '|' fails the destructuring.
 */
private fun hook(cls: String, vararg methods: String) = "package $HOOKS; public class $cls {" +
    methods.joinToString("") { val (name, params) = it.split("|"); " public static void $name($params) { $LOG(\"hook:$name\"); }" } + " }"

/** Every class compiled for the tests, by name: stand-ins, SDK hooks and the app's classes. */
val SOURCES = mapOf(
    "android.view.View" to "package android.view; public class View { public interface OnClickListener { void onClick(View v); }" +
        " public interface OnLongClickListener { boolean onLongClick(View v); } }",
    "android.webkit.WebView" to "package android.webkit; public class WebView {}",
    "android.graphics.Bitmap" to "package android.graphics; public class Bitmap {}",
    "android.webkit.WebViewClient" to "package android.webkit; public class WebViewClient {" +
        " public void onPageStarted(WebView v, String u, android.graphics.Bitmap b) {} public void onPageFinished(WebView v, String u) {} }",
    "$HOOKS.Calls" to "package $HOOKS; public class Calls { public static final java.util.List<String> LOG = new java.util.ArrayList<>(); }",
    "$HOOKS.ViewClickHooks" to hook("ViewClickHooks", "onClick|android.view.View.OnClickListener l, android.view.View v",
        "onLongClick|android.view.View.OnLongClickListener l, android.view.View v"),
    "$HOOKS.OkHttpHooks" to hook("OkHttpHooks", "onBuild|okhttp3.OkHttpClient.Builder b"),
    "$HOOKS.WebViewClientHooks" to hook("WebViewClientHooks", "onPageStarted|android.webkit.WebView v, String u",
        "onPageFinished|android.webkit.WebView v, String u"),
    "$HOOKS.FcmHooks" to hook("FcmHooks", "onMessageReceived|com.google.firebase.messaging.RemoteMessage m"),
    "okhttp3.OkHttpClient" to "package okhttp3; public class OkHttpClient { public static final class Builder {" +
        " public OkHttpClient build() { $LOG(\"body:build\"); return new OkHttpClient(); } } }",
    "com.google.firebase.messaging.RemoteMessage" to "package com.google.firebase.messaging; public class RemoteMessage {}",
    "com.google.firebase.messaging.FirebaseMessagingService" to "package com.google.firebase.messaging;" +
        " public class FirebaseMessagingService { public void onMessageReceived(RemoteMessage m) {} }",
    app("Click", "implements android.view.View.OnClickListener", "void onClick(android.view.View v)"),
    app("LongClick", "implements android.view.View.OnLongClickListener", "boolean onLongClick(android.view.View v)"),
    app("Web", "extends android.webkit.WebViewClient", "void onPageStarted(android.webkit.WebView v, String u, android.graphics.Bitmap b)"),
    app("Fcm", "extends com.google.firebase.messaging.FirebaseMessagingService",
        "void onMessageReceived(com.google.firebase.messaging.RemoteMessage m)"),
    app("Plain", "", "void onClick(android.view.View v)"),
    "app.NoOnClick" to "package app; public abstract class NoOnClick implements android.view.View.OnClickListener {}"
)

/**
 * The method records "body:<name>", and a method declared boolean also gets "return true;" so that
 * it compiles.
 */
private fun app(name: String, header: String, method: String) =
    "app.$name" to "package app; public class $name $header { public $method { $LOG(\"body:$name\"); ${if (method.startsWith("boolean")) "return true;" else ""} } }"

/** Compiles [SOURCES] with javac into a new directory. */
fun compileSources(): File {
    val src = Files.createTempDirectory("src").toFile()
    val out = Files.createTempDirectory("classes").toFile()
    // Each class is written to the file its package path requires, such as app/Click.java, because
    // javac rejects a public class in a file of another name.
    val files = SOURCES.map { (name, code) -> File(src, name.replace('.', '/') + ".java").apply { parentFile.mkdirs(); writeText(code) } }
    // run returns 0 only when every file compiled. --release 8 compiles against the Java 8 API,
    // and the null streams use the console.
    assertEquals("javac", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", out.path, *files.map { it.path }.toTypedArray()))
    return out
}

/**
 * Nested classes keep their '$': okhttp3.OkHttpClient$Builder maps to
 * okhttp3/OkHttpClient$Builder.class.
 */
fun classFile(dir: File, name: String) = File(dir, name.replace('.', '/') + ".class")

/** A loader of [path] only (no parent classes but the JDK's), so no real OkHttp is seen. */
fun loader(vararg path: File) = URLClassLoader(path.map { it.toURI().toURL() }.toTypedArray(), null)

/**
 * Calls the single public method [method] of a new instance of [className] with null arguments
 * and returns what the hooks and bodies recorded.
 */
fun run(loader: ClassLoader, className: String, method: String): List<Any?> {
    // LOG is read reflectively from this loader's Calls, the copy that the loaded classes write
    // into.
    val log = loader.loadClass("$HOOKS.Calls").getField("LOG").get(null) as MutableList<*>
    log.clear()
    val cls = loader.loadClass(className)
    // Exactly one public method of that name, inherited ones included, must exist; app.Web's
    // onPageStarted overrides its parent's, so only one remains.
    val m = cls.methods.single { it.name == method }
    // Every argument is null, so hooks and bodies must not dereference their parameters, and the
    // class needs a public no-argument constructor.
    m.invoke(cls.getDeclaredConstructor().newInstance(), *arrayOfNulls(m.parameterCount))
    // Copied, so a later clear() does not change the returned list.
    return log.toList()
}

/** An Android app project with the plugin applied; [swazzler] runs as the build script's block. */
fun appProject(asm: Boolean, swazzler: SwazzlerExtension.() -> Unit = {}): Project {
    val dir = Files.createTempDirectory("app").toFile()
    File(dir, "src/main").mkdirs()
    File(dir, "src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example.app\"/>")
    File(dir, "src/main/embrace-config.json").writeText("{\"app_id\":\"abcde\",\"api_token\":\"0123456789abcdef0123456789abcdef\"}")
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Both extra properties are set before the plugins are applied, so they exist from the moment
    // the plugin is applied.
    project.extensions.extraProperties.set("embrace.useAsmTransformApi", asm.toString())
    project.extensions.extraProperties.set("embrace.symbolStoreHostUrl", "http://localhost:9")
    project.plugins.apply("com.android.application")
    project.plugins.apply(SwazzlerPlugin::class.java)
    project.extensions.getByType(AppExtension::class.java).apply {
        compileSdkVersion(30)
        defaultConfig.applicationId = "com.example.app"
    }
    // Runs after apply, because the extension exists only once the plugin has registered it, and
    // before any evaluate.
    project.extensions.getByType(SwazzlerExtension::class.java).swazzler()
    return project
}

/**
 * Evaluating through ProjectInternal runs the project's after-evaluate work, such as AGP's variant
 * creation, which ProjectBuilder does not do by itself.
 */
fun Project.evaluate() = (this as ProjectInternal).evaluate()
