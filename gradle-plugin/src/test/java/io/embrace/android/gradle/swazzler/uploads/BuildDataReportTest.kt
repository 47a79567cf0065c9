package io.embrace.android.gradle.swazzler.uploads

import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildInfoReporterService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.ProvidedBuildReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder

class BuildDataReportTest {
    private val tmp = TemporaryFolder()
    private val fixture = UploadsFixture(tmp)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(fixture)

    @Test
    fun `build data collected during the build is posted at its end`() {
        val project = fixture.app()
        val reporter = project.extensions.getByType(BuildReporterExtension::class.java).buildReporter.get()
        reporter.onException(IllegalStateException("boom"))
        // Gradle closes the service when the build ends.
        ((reporter as ProvidedBuildReporter).delegate.get() as BuildInfoReporterService).close()

        val json = JsonParser.parseString(fixture.stored().filterKeys { it.startsWith("build-data/") }.values.single().readText()).asJsonObject
        assertEquals("7.6.4", json["gv"].asString)
        assertEquals("7.0.4", json["agpv"].asString)
        val release = json["v"].asJsonArray.map { it.asJsonObject }.single { it["vn"].asString == "release" }
        assertEquals(APP_ID, release["aid"].asString)
        assertEquals(fixture.buildId(project, "release"), release["bid"].asString)
        assertTrue(json["e"].toString(), json["e"].toString().contains("boom"))
        assertTrue(json.has("bet"))
    }
}
