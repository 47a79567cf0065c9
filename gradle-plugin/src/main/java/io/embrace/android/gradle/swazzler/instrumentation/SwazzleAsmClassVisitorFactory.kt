/*
 * Bridges AGP's instrumentation API to the hook adapters. The isInstrumentable filter reads the
 * variant's parameters. createClassVisitor reads the log level once per class and hands a logging
 * lambda to createClassVisitorImpl, together with the class context, the instrumentation context
 * and the parameters.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.Logger
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP instantiates for every variant registered through [RegisterAsmTaskAction]. AGP
 * asks [isInstrumentable] for each class and, when true, chains [createClassVisitor] into the
 * class's rewriting.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        // Compares enum order, so DEBUG and any level ordered before it count as debug. The check
        // runs once per visitor, not once per message.
        val debug = parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG
        return createClassVisitorImpl(classContext, nextClassVisitor, instrumentationContext, parameters) { lazyMessage ->
            // The message is built only when it is printed.
            if (debug) {
                LOGGER.debug(lazyMessage())
            }
        }
    }

    /**
     * No class is instrumented for a variant with swazzling disabled, nor a class whose fully
     * qualified name matches the class skip list.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        // && skips the skip-list lookup when swazzling is disabled. Both parameters must have
        // values, since get on an empty property throws.
        return !params.swazzlingDisabled.get() && !params.classSkipList.get().shouldSkip(classData.className)
    }

    private companion object {
        /**
         * One logger shared by every factory instance. It is reached only through the debug-gated
         * lambda above.
         */
        val LOGGER = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
    }
}
