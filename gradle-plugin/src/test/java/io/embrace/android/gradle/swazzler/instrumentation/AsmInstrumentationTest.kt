/*
 * Drives the plugin's ASM path without a real build. factories applies the plugin and captures the
 * visitor factory registered for each variant. context and classData describe a compiled fixture
 * class as AGP would, and instrument rewrites that class through the factory's visitor and loads
 * it beside the unchanged classes. The tests then invoke methods and compare the recorded hook and
 * body calls in order.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.plugin.LOG_LEVEL_PROPERTY
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.nio.file.Files
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

/**
 * The plugin registers SwazzleAsmClassVisitorFactory for each variant with the parameters
 * filled from the swazzler extension, and its visitors, fed as AGP feeds them, add the SDK hooks.
 */
class AsmInstrumentationTest {

    /**
     * Compiled once per test instance. original loads the unchanged classes and is used only to
     * work out super classes and interfaces.
     */
    private val classes = compileSources()
    private val original = loader(classes)

    /** Applies the plugin, evaluates and returns the factory AGP configured for each variant. */
    private fun factories(logLevel: String = "info", swazzler: SwazzlerExtension.() -> Unit = {}): Map<String, SwazzleAsmClassVisitorFactory> {
        val project: Project = appProject(asm = true, swazzler)
        project.extensions.extraProperties.set(LOG_LEVEL_PROPERTY, logLevel)
        val variants = mutableListOf<ComponentImpl>()
        // The callback must be registered before evaluate, because that is when the variants are
        // created and passed to it.
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variants.add(it as ComponentImpl) }
        project.evaluate()
        // single() fails the test when a variant has no visitor factory or more than one.
        return variants.associate { it.name to it.registeredProjectClassesVisitors.single() as SwazzleAsmClassVisitorFactory }
    }

    /** What AGP tells the factory about a class: its name, all its interfaces and super classes. */
    private fun context(name: String) = object : ClassContext {
        override val currentClassData = classData(name)
        override fun loadClassData(className: String) = classData(className)
    }

    private fun classData(name: String): ClassData {
        // All super classes up to java.lang.Object, nearest first; for app.Web this gives
        // WebViewClient, then Object.
        val supers = generateSequence(original.loadClass(name).superclass) { it.superclass }.toList()
        // Takes the interfaces of the class and of every super class, then their super-interfaces
        // level by level until a level is empty.
        val interfaces = (supers + original.loadClass(name)).flatMap { c -> generateSequence(c.interfaces.toList()) { l -> l.flatMap { it.interfaces.toList() }.ifEmpty { null } }.flatten() }
        return object : ClassData {
            override val className = name
            override val classAnnotations = emptyList<String>()
            /**
             * distinct() removes an interface reached through several paths.
             */
            override val interfaces = interfaces.map { it.name }.distinct()
            override val superClasses = supers.map { it.name }
        }
    }

    /** Runs the class through the factory's visitor into a ClassWriter recomputing maxs, as AGP does, and loads the result. */
    private fun instrument(factory: SwazzleAsmClassVisitorFactory, name: String): ClassLoader {
        val reader = ClassReader(classFile(classes, name).readBytes())
        // Passing the reader lets unchanged methods be copied as they are, while COMPUTE_MAXS
        // recomputes stack and locals sizes for the added hook calls.
        val writer = ClassWriter(reader, ClassWriter.COMPUTE_MAXS)
        reader.accept(factory.createClassVisitor(context(name), writer), 0)
        val out = Files.createTempDirectory("asm").toFile()
        classFile(out, name).apply { parentFile.mkdirs(); writeBytes(writer.toByteArray()) }
        // The instrumented directory comes first, so its copy of the class shadows the original in
        // classes.
        return loader(out, classes)
    }

    @Test
    fun `each adapter calls its hook before the method's own code`() {
        val factory = factories().getValue("debug")
        for ((name, method, hook) in listOf(
            Triple("app.Click", "onClick", "onClick"),
            Triple("app.LongClick", "onLongClick", "onLongClick"),
            Triple("okhttp3.OkHttpClient\$Builder", "build", "onBuild"),
            Triple("app.Web", "onPageStarted", "onPageStarted"),
            Triple("app.Fcm", "onMessageReceived", "onMessageReceived")
        )) {
            assertTrue(name, factory.isInstrumentable(context(name).currentClassData))
            // The builder's body records "body:build" rather than its class name, so its expected
            // body is set apart.
            val body = if (name.startsWith("app.")) "body:" + name.removePrefix("app.") else "body:build"
            // Loading and running the class is the JVM's verification of the output.
            assertEquals(name, listOf("hook:$hook", body), run(instrument(factory, name), name, method))
        }
        // A class matching no adapter gets no visitor of the plugin: AGP's next visitor is used as is.
        val next = ClassWriter(0)
        // Returning next itself, not a wrapper, is how the factory leaves a class untouched.
        assertSame(next, factory.createClassVisitor(context("app.Plain"), next))
        assertEquals(listOf("body:Plain"), run(instrument(factory, "app.Plain"), "app.Plain", "onClick"))
        // At debug level the instrumented bytecode is also printed on its way to the next visitor.
        assertEquals(listOf("hook:onClick", "body:Click"), run(instrument(factories("debug").getValue("debug"), "app.Click"), "app.Click", "onClick"))
    }

    @Test
    fun `skip list, flag off and disabled variant leave classes unchanged`() {
        val factories = factories {
            classSkipList.add("app\\.Click")
            instrumentOnLongClick.set(false)
            swazzlingDisabledVariants.add("release")
        }
        val debug = factories.getValue("debug")
        assertFalse(debug.isInstrumentable(context("app.Click").currentClassData))
        // With onLongClick off, the class still counts as instrumentable, yet createClassVisitor
        // returns next unchanged.
        assertTrue(debug.isInstrumentable(context("app.LongClick").currentClassData))
        val next = ClassWriter(0)
        assertSame(next, debug.createClassVisitor(context("app.LongClick"), next))
        // Adapters not switched off still apply on the debug variant.
        assertEquals(listOf("hook:onPageStarted", "body:Web"), run(instrument(debug, "app.Web"), "app.Web", "onPageStarted"))
        // The release variant, listed as disabled, instruments nothing, not even a class the debug
        // variant instruments.
        assertFalse(factories.getValue("release").isInstrumentable(context("app.Web").currentClassData))
    }
}
