package io.embrace.android.gradle.swazzler.uploads

import com.android.build.gradle.AppExtension
import com.solvaro.stubs.upload.UploadServer
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

const val APP_ID = "abcde"
const val TOKEN = "token-1"

/**
 * The upload server stand-in on a free localhost port, and Android app projects with the plugin
 * applied and pointed at it.
 */
class UploadsFixture(private val tmp: TemporaryFolder) : ExternalResource() {
    lateinit var server: UploadServer

    override fun before() {
        server = UploadServer(0, APP_ID, TOKEN, tmp.newFolder("server").toPath())
    }

    override fun after() = server.close()

    fun config(token: String = TOKEN, extra: String = "") =
        """{"app_id": "$APP_ID", "api_token": "$token"$extra}"""

    fun app(
        dir: File = tmp.newFolder(),
        config: String = config(),
        host: String = server.url(),
        parent: Project? = null,
        setup: (Project, AppExtension) -> Unit = { _, _ -> }
    ): Project {
        File(dir, "src/main").mkdirs()
        File(dir, "src/main/embrace-config.json").writeText(config)
        File(dir, "src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example.app\"/>")
        File(dir, "local.properties").writeText("sdk.dir=" + sdk().invariantSeparatorsPath)
        val project = ProjectBuilder.builder().withProjectDir(dir).withParent(parent).build()
        project.extensions.extraProperties["embrace.symbolStoreHostUrl"] = host
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("io.embrace.swazzler")
        val android = project.extensions.getByType(AppExtension::class.java)
        android.compileSdkVersion(30)
        android.defaultConfig.applicationId = "com.example.app"
        setup(project, android)
        (project as ProjectInternal).evaluate()
        return project
    }

    /** A fake SDK: the files AGP's direct SDK loading checks, so it creates the R8 task without a download. */
    private fun sdk(): File = File(tmp.root, "sdk").also { sdk ->
        if (sdk.exists()) return@also
        val platform = "<type-details xsi:type=\"ns5:platformDetailsType\"><api-level>30</api-level><layoutlib api=\"15\"/></type-details>"
        mapOf(
            "platforms;android-30" to platform, "build-tools;30.0.2" to GENERIC, "platform-tools" to GENERIC,
            "tools" to GENERIC, "emulator" to GENERIC
        ).forEach { (path, details) ->
            File(sdk, path.replace(';', '/')).mkdirs()
            File(sdk, path.replace(';', '/') + "/package.xml").writeText(PACKAGE.format(path, details))
        }
        SDK_FILES.forEach { File(sdk, it).apply { parentFile.mkdirs() }.writeText("") }
        listOf("android.jar", "core-for-system-modules.jar").forEach { jar ->
            ZipOutputStream(File(sdk, "platforms/android-30/$jar").outputStream()).use { it.putNextEntry(ZipEntry("META-INF/")) }
        }
    }

    /** Runs the task's actions, as Gradle would, and marks it run so that its outputs can be read. */
    fun run(project: Project, name: String, actions: Boolean = true): Task = project.tasks.getByName(name).also { task ->
        if (actions) task.actions.forEach { it.execute(task) }
        (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
    }

    fun buildId(project: Project, variant: String): String =
        project.extensions.getByType(EmbraceExtensionInternal::class.java).variants.getByName(variant).buildId.get()

    /** The files the server stored, by their path under its folder. */
    fun stored(): Map<String, File> = server.dir().toFile().walk().filter { it.isFile }
        .associateBy { it.relativeTo(server.dir().toFile()).invariantSeparatorsPath }
}

private const val PACKAGE = """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns3="http://schemas.android.com/repository/android/generic/01" xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<localPackage path="%s">%s<revision><major>30</major><minor>0</minor><micro>2</micro></revision><display-name>x</display-name></localPackage></ns2:repository>"""
private const val GENERIC = """<type-details xsi:type="ns3:genericDetailsType"/>"""
private val SDK_FILES = listOf(
    "aapt", "aapt2", "aidl", "llvm-rs-cc", "renderscript/include/x", "renderscript/clang-include/x", "dexdump",
    "bcc_compat", "zipalign", "split-select", "lld", "core-lambda-stubs.jar"
).map { "build-tools/30.0.2/$it" } + listOf(
    "platforms/android-30/build.prop", "platforms/android-30/framework.aidl", "platform-tools/adb", "tools/support/annotations.jar"
)
