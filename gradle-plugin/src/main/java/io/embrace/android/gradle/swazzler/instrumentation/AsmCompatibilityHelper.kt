/*
 * Routes ASM bytecode-instrumentation setup to whichever Android Gradle Plugin API the running AGP
 * version provides. setAsmFramesComputationMode and transformClassesWith pick their path by
 * whether AGP is at least 8.0.0, while registerAsmFactory uses a 7.1.0 threshold, so the two
 * decisions are independent. On the newer paths, types and methods are found by name through
 * reflection: the variant's getInstrumentation() object for 8.0.0+, and
 * onVariants(selector().all(), action) for 7.1.0+. Below those versions the same calls are made
 * directly on Variant and AndroidComponentsExtension. shouldUseASM decides separately whether the
 * ASM route is used at all.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Action
import org.gradle.api.Project
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object AsmCompatibilityHelper {

    /**
     * Shared by the public entry points and the nested version objects, so all their debug output
     * goes to one logger.
     */
    private val LOGGER = Logger.newLogger(AsmCompatibilityHelper::class.java)

    fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
        LOGGER.debug("About to setAsmFramesComputationMode")
        // At 8.0.0 or later the frames mode is set by reflection on the instrumentation object;
        // below that, Variant's own method is called directly.
        if (isInstrumentationAvailable()) {
            LOGGER.debug("Gradle instrumentation is available")
            Agp8_0_0.setAsmFramesComputationMode(variant, framesComputationMode)
        } else {
            LOGGER.debug("Gradle instrumentation is not available")
            Agp4_2_2.setAsmFramesComputationMode(variant, framesComputationMode)
        }
        LOGGER.debug("AsmFramesComputationMode successfully set")
    }

    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        instrumentationConfiguration: (SwazzleParams) -> Unit
    ) {
        LOGGER.debug("About to transformClassesWith")
        if (isInstrumentationAvailable()) {
            LOGGER.debug("Gradle instrumentation is available")
            Agp8_0_0.transformClassesWith(variant, scope, project, instrumentationConfiguration)
        } else {
            LOGGER.debug("Gradle instrumentation is not available")
            // The pre-8.0 path takes no Project because it logs only through LOGGER.
            Agp4_2_2.transformClassesWith(variant, scope, instrumentationConfiguration)
        }
        LOGGER.debug("transformClassesWith successfully called")
    }

    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        LOGGER.debug("About to registerAsmFactory")
        // This threshold is 7.1.0, not the 8.0.0 used by isInstrumentationAvailable, so an AGP 7.x
        // build registers through reflection but transforms through the direct Variant API.
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0)) {
            LOGGER.debug("It is at least agp 7.1.0")
            Agp7_1_0.registerAsmFactory(project, asmCallback)
        } else {
            LOGGER.debug("agp is lower than 7.1.0")
            Agp4_2_2.registerAsmFactory(project, asmCallback)
        }
        LOGGER.debug("registerAsmFactory successfully called")
    }

    /**
     * On AGP 8.0.0+ this always returns true and only logs if the property is off. Below that, a
     * false property gives false; a true property gives true only from AGP 4.2.2. For example, AGP
     * 7.4 with the property true gives true, and AGP 4.1 with it true gives false plus a warning.
     */
    fun shouldUseASM(project: Project): Boolean {
        val useAsmTransformApiObtained = project.getUseAsmTransformApi()
        if (AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)) {
            LOGGER.debug("It is at least agp 8.0.0")
            if (!useAsmTransformApiObtained) {
                project.logger.info(
                    """
                        Will use ASM transform api, even though embrace.useAsmTransformApi hasn't been set to true, because runtime version of AGP has removed previous transform api from its library.
                    """.trimIndent()
                )
            }

            return true
        }

        return if (!useAsmTransformApiObtained) {
            LOGGER.debug("property=embrace.useAsmTransformApi is false")
            false
        } else {
            LOGGER.debug("Either property=embrace.useAsmTransformApi is true or it's not present and defaulted to true")
            if (!AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2)) {
                project.logger.warn("Will not use ASM transform api, because runtime AGP version must be at least 4.2.2. Will fall back to old transform api.")
                false
            } else {
                true
            }
        }
    }

    private fun isInstrumentationAvailable(): Boolean {
        return AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)
    }

    /**
     * agp callbacks for agp >= 7.1.0. Accesses new instrumentation mechanisms through reflection
     */
    private object Agp7_1_0 {

        /**
         * These names are resolved with Class.forName at call time, so the types come from the AGP
         * on the runtime classpath; a missing class throws ClassNotFoundException, which is not
         * caught here.
         */
        private const val ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME =
            "com.android.build.api.variant.AndroidComponentsExtension"
        private const val VARIANT_SELECTOR_FULL_CLASS_NAME =
            "com.android.build.api.variant.VariantSelector"
        private const val ON_VARIANTS_METHOD_NAME = "onVariants"
        private const val SELECTOR_METHOD_NAME = "selector"
        private const val ALL_METHOD_NAME = "all"

        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            project.logger.debug("Will try to register for asm factory through reflection for agp >= 7.1.0")
            val variantSelector =
                Class.forName(VARIANT_SELECTOR_FULL_CLASS_NAME)
            val androidComponentsExtensionClass = Class.forName(
                ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME
            )
            // Looked up with its exact parameter types, VariantSelector and Action, so a runtime
            // AGP with a different signature throws NoSuchMethodException.
            val onVariants = androidComponentsExtensionClass.getMethod(
                ON_VARIANTS_METHOD_NAME,
                variantSelector,
                Action::class.java
            )
            val selector = androidComponentsExtensionClass.getMethod(SELECTOR_METHOD_NAME)
            val androidComponentsExtension = project.extensions
                .getByType(androidComponentsExtensionClass)
            // selector() is an instance method, so it is invoked on the project's registered
            // extension, found by its runtime class.
            val selectorInstance = selector.invoke(androidComponentsExtension)
            val all = variantSelector.getMethod(ALL_METHOD_NAME)
            // all() on the selector yields a selector matching every variant, so asmCallback runs
            // once for each variant AGP creates.
            onVariants.invoke(androidComponentsExtension, all.invoke(selectorInstance), asmCallback)
            project.logger.debug("Successfully registered for asm factory through reflection for agp >= 7.1.0")
        }
    }

    /**
     * agp callbacks for agp >= 8.0.0. Calls new instrumentation api through reflection
     */
    private object Agp8_0_0 {

        private const val SET_FRAMES_COMP_MODE_METHOD_NAME = "setAsmFramesComputationMode"
        private const val GET_INSTRUMENTATION_METHOD_NAME = "getInstrumentation"
        private const val TRANSFORM_CLASSES_WITH_METHOD_NAME =
            "transformClassesWith"

        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode
        ) {
            LOGGER.debug(
                "Setting FramesComputationMode=" +
                        framesComputationMode.name + " for agp >= 8.0.0"
            )
            // Each call fetches a fresh instrumentation object from the variant; nothing is cached
            // between setting the frames mode and transforming classes.
            val instrumentationInstance = getInstrumentationInstance(variant)
            LOGGER.debug("Successfully obtained instrumentationInstance")
            // getMethod searches only public methods of the runtime class and needs a single
            // FramesComputationMode parameter; otherwise it throws NoSuchMethodException.
            val method = instrumentationInstance.javaClass
                .getMethod(
                    SET_FRAMES_COMP_MODE_METHOD_NAME,
                    FramesComputationMode::class.java
                )
            LOGGER.debug("Successfully got method asmFramesComputationMode")
            method.invoke(instrumentationInstance, framesComputationMode)
            LOGGER.debug("Successfully set frames computation mode")
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            project: Project,
            instrumentationConfiguration: (SwazzleParams) -> Unit
        ) {
            val instrumentationInstance = getInstrumentationInstance(variant)
            LOGGER.debug("Successfully obtained instrumentationInstance")
            val transformClassesWithMethod =
                getTransformClassesWithMethod(instrumentationInstance)
            // The factory class, scope and configuration lambda are passed in the same order as in
            // the direct Agp4_2_2 call, and the early return skips the failure branch below.
            transformClassesWithMethod?.also {
                it.invoke(
                    instrumentationInstance,
                    SwazzleAsmClassVisitorFactory::class.java,
                    scope,
                    instrumentationConfiguration
                )
                project.logger.debug(
                    "Successfully called transformClassesWith method through reflection for agp >= 8.0.0"
                )
                return
            }

            "transformClassesWith method was not found by reflection. Variant=${variant.name} will not be swazzled!".also {
                project.logger.warn(it)
                throw TransformClassesWithReflectionException(it)
            }
        }

        /**
         * Matches on the name alone, ignoring parameter types, and returns the first public method
         * named transformClassesWith in the order Class.getMethods gives; it returns null when
         * none exists.
         */
        private fun getTransformClassesWithMethod(instrumentationInstance: Any): Method? {
            val allTransformClassesWithMethodCandidates =
                instrumentationInstance.javaClass.methods
            for (method in allTransformClassesWithMethodCandidates) {
                if (method.name == TRANSFORM_CLASSES_WITH_METHOD_NAME) {
                    LOGGER.debug("Successfully obtained transformClassesWithMethod")
                    return method
                }
            }

            LOGGER.debug("Failed to obtain transformClassesWithMethod")
            return null
        }

        /**
         * Method.invoke wraps any exception thrown by getInstrumentation in
         * InvocationTargetException; none of these is caught here, so they reach the public entry
         * points' callers.
         */
        @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
        private fun getInstrumentationInstance(variant: Variant): Any {
            val getInstrumentationMethod =
                variant.javaClass.getMethod(GET_INSTRUMENTATION_METHOD_NAME)
            return getInstrumentationMethod.invoke(variant)
        }
    }

    /**
     * agp callbacks for agp 4.2.2+ (Before the instrumentation _api_ was introduced)
     */
    private object Agp4_2_2 {

        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode
        ) {
            // Compiled directly against the Variant API, so this path fails at link time, not
            // through a reflection exception, if the runtime AGP lacks the method.
            variant.setAsmFramesComputationMode(framesComputationMode)
            LOGGER.debug("Successfully set FramesComputationMode=${framesComputationMode.name} for agp >= 4.2.2 and variant=${variant.name}")
        }

        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (SwazzleParams) -> Unit
        ) {
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope,
                instrumentationConfiguration
            )
            LOGGER.debug("Successfully transformClassesWith for agp >= 4.2.2 and variant=${variant.name}")
        }

        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            val androidComponents = project.extensions
                .getByType(
                    AndroidComponentsExtension::class.java
                )
            // onVariants without a selector applies to every variant; the lambda adapts the Gradle
            // Action to the Kotlin callback.
            androidComponents.onVariants { variant: Variant -> asmCallback.execute(variant) }
        }
    }
}
