/*
 * Checks that the resource injection task of a flavored variant writes build_info.xml with the
 * variant's app id, build id, build type, flavor and config values. It also checks that the
 * variant's resource merge depends on that task and reads its output folder.
 */
package io.embrace.android.gradle.swazzler.uploads

import com.android.build.gradle.tasks.MergeResources
import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder

class ResourcesInjectionTest {
    private val tmp = TemporaryFolder()
    private val fixture = UploadsFixture(tmp)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(fixture)

    @Test
    fun `injectEmbraceResources writes the variant's build info and the variant uses it`() {
        // The extra text is spliced in after api_token inside the config JSON, so it has to begin
        // with a comma.
        val project = fixture.app(config = fixture.config(extra = """, "ndk_enabled": false, "sdk_config": {"app": {}}""")) { _, android ->
            android.flavorDimensions("tier")
            android.productFlavors.create("paid") { it.dimension = "tier" }
        }
        // Variant names join flavor and build type: flavor paid with build type release gives
        // paidRelease, hence the task and folder names.
        fixture.run(project, "injectEmbraceResourcesPaidRelease")

        val dir = File(project.buildDir, "generated/embrace/res/paidRelease/resource_injection")
        val xml = File(dir, "values/build_info.xml").readText()
        val expected = mapOf(
            "emb_app_id" to APP_ID,
            "emb_build_id" to fixture.buildId(project, "paidRelease"),
            "emb_build_type" to "release",
            "emb_build_flavor" to "paid",
            "emb_ndk_enabled" to "false",
            "emb_sdk_config" to Base64.getEncoder().encodeToString("""{"app":{}}""".toByteArray())
        )
        // Each pair must appear as one whole string resource element; the XML is passed as the
        // failure message.
        expected.forEach { (key, value) -> assertTrue(xml, xml.contains("<string name=\"$key\">$value</string>")) }

        // The variant's resource merge reads the generated folder, after the task that writes it.
        val merge = project.tasks.getByName("mergePaidReleaseResources") as MergeResources
        assertTrue(merge.taskDependencies.getDependencies(merge).any { it.name == "injectEmbraceResourcesPaidRelease" })
        assertTrue(merge.extraGeneratedResDir.files.contains(dir))
    }
}
