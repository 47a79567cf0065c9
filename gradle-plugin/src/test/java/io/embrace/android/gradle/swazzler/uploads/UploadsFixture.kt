/*
 * A JUnit rule that opens an upload server in the temporary folder before each test and closes it
 * after. It builds Android app projects that apply the Android and io.embrace.swazzler plugins and
 * point their symbol store host at that server. Tests call app for an evaluated project, run to
 * execute one task, buildId for the id the plugin gave a variant, and stored to see what reached
 * the server.
 */
package io.embrace.android.gradle.swazzler.uploads

import com.android.build.gradle.AppExtension
import com.solvaro.stubs.upload.UploadServer
import io.embrace.android.gradle.swazzler.example.runTask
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

/**
 * Given to the server and written into each config, so the ids match unless a test passes another
 * token.
 */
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

    /**
     * extra goes right before the closing brace, so it must begin with a comma, for example ,
     * "ndk_enabled": true.
     */
    fun config(token: String = TOKEN, extra: String = "") =
        """{"app_id": "$APP_ID", "api_token": "$token"$extra}"""

    fun app(
        dir: File = tmp.newFolder(),
        config: String = config(),
        host: String = server.url(),
        parent: Project? = null,
        setup: (Project, AppExtension) -> Unit = { _, _ -> }
    ): Project {
        // The config and a minimal manifest are written before the plugins are applied and the
        // project evaluated.
        File(dir, "src/main").mkdirs()
        File(dir, "src/main/embrace-config.json").writeText(config)
        File(dir, "src/main/AndroidManifest.xml").writeText("<manifest package=\"com.example.app\"/>")
        val project = ProjectBuilder.builder().withProjectDir(dir).withParent(parent).build()
        // Set before the plugin is applied, so it is already there whenever the plugin reads it.
        project.extensions.extraProperties["embrace.symbolStoreHostUrl"] = host
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("io.embrace.swazzler")
        val android = project.extensions.getByType(AppExtension::class.java)
        android.compileSdkVersion(30)
        android.defaultConfig.applicationId = "com.example.app"
        // setup runs after the defaults and before evaluate, so the flavors and build-type changes
        // it makes are in place when the variants are created.
        setup(project, android)
        (project as ProjectInternal).evaluate()
        return project
    }

    /**
     * Runs the task as the example runner does (its failure's cause is thrown), or with [actions]
     * false only marks it run; either way its outputs can be read.
     */
    fun run(project: Project, name: String, actions: Boolean = true): Task = project.tasks.getByName(name).also { task ->
        if (actions) runTask(task as TaskInternal)?.let { throw it.cause!! }
        else (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
    }

    /**
     * Looks up the variant by its full name, such as paidRelease, in the plugin's internal
     * extension and reads its build id.
     */
    fun buildId(project: Project, variant: String): String =
        project.extensions.getByType(EmbraceExtensionInternal::class.java).variants.getByName(variant).buildId.get()

    /** The files the server stored, by their path under its folder. */
    fun stored(): Map<String, File> = server.dir().toFile().walk().filter { it.isFile }
        .associateBy { it.relativeTo(server.dir().toFile()).invariantSeparatorsPath }
}
