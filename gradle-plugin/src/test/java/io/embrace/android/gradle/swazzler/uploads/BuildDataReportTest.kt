/*
 * Checks that the build reporter gathers data over a whole build and stores exactly one report
 * under build-data/ on the upload server when the build ends. The test sets three flags on a root
 * project's start parameter and builds the app under that root. It then hands the reporter an
 * exception, runs one release task and ends the build. Finally it parses the stored report and
 * checks its entries.
 */
package io.embrace.android.gradle.swazzler.uploads

import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.example.endBuild
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import org.gradle.api.internal.StartParameterInternal
import org.gradle.internal.buildoption.BuildOption
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder

class BuildDataReportTest {
    private val tmp = TemporaryFolder()
    private val fixture = UploadsFixture(tmp)

    /**
     * The chain creates tmp before the fixture's before() makes the server folder inside it, and
     * tears the fixture down before tmp is deleted.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(fixture)

    @Test
    fun `build data collected during the build is posted at its end`() {
        // What Gradle's start parameter holds from --build-cache, --parallel and --configuration-cache
        val root = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build()
        root.gradle.startParameter.isBuildCacheEnabled = true
        root.gradle.startParameter.isParallelProjectExecutionEnabled = true
        (root.gradle.startParameter as StartParameterInternal).configurationCache = BuildOption.Value.value(true)
        val project = fixture.app(parent = root)
        val reporter = project.extensions.getByType(BuildReporterExtension::class.java).buildReporter.get()
        // Given before any task runs, yet it must still show up under e in the report written at
        // the end.
        reporter.onException(IllegalStateException("boom"))
        // The build as the example runner runs it: a task's finish event, then the build services closed.
        fixture.run(project, "injectEmbraceResourcesRelease")
        // Ending the build must raise no exception; only then is the stored report read.
        assertEquals(emptyList<Exception>(), endBuild(root))

        // single() fails the test if the server stored no file or several files under build-data/.
        val json = JsonParser.parseString(fixture.stored().filterKeys { it.startsWith("build-data/") }.values.single().readText()).asJsonObject
        assertEquals("7.6.4", json["gv"].asString)
        assertEquals("7.0.4", json["agpv"].asString)
        val release = json["v"].asJsonArray.map { it.asJsonObject }.single { it["vn"].asString == "release" }
        assertEquals(APP_ID, release["aid"].asString)
        assertEquals(fixture.buildId(project, "release"), release["bid"].asString)
        assertTrue(json["e"].toString(), json["e"].toString().contains("boom"))
        assertTrue(json.has("bst") && json.has("bet"))
        assertTrue(json["bc"].asBoolean && json["cc"].asBoolean && json["gpe"].asBoolean)
        // Only the task that ran is listed, and without its variant suffix: running
        // injectEmbraceResourcesRelease is reported as injectEmbraceResources.
        assertEquals(json.toString(), listOf("injectEmbraceResources"),
            json["v"].asJsonArray.flatMap { v -> v.asJsonObject["t"].asJsonArray.map { it.asJsonObject["tn"].asString } })
    }
}
