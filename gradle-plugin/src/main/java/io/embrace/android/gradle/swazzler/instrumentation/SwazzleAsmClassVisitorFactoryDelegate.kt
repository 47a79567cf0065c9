/*
 * Builds the ASM visitor chain that the Android Gradle instrumentation API runs over one class.
 * Starting from the next visitor, it adds a bytecode trace printer when logging is verbose. It
 * then adds each adapter whose parameter flag is set and whose accept check matches the class.
 * Each wrap goes outside the previous one, so the adapter added last receives the class events
 * first.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.visitor.FirebaseMessagingServiceClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import java.io.PrintWriter
import kotlin.text.Charsets
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor

/**
 * Main entry point for instrumentation. This will chain the class adapters for what should be
 * instrumented. The relevant instrumentation params decide whether each class adapter is used.
 *
 * If debug logging is enabled then we should print out the class byte code for debugging purposes.
 */
fun createClassVisitorImpl(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
    instrumentationContext: InstrumentationContext,
    parameters: Property<SwazzleParams>,
    logger: (lazyMessage: () -> String) -> Unit
): ClassVisitor {
    // Reassigned at each step so that every new visitor wraps the chain built so far. If nothing
    // matches, the incoming visitor is returned unchanged.
    var newClassVisitor = nextClassVisitor
    val apiVersion = instrumentationContext.apiVersion.get()
    val className = classContext.currentClassData.className
    logger.invoke {
        "Visited $className. Interfaces=${classContext.currentClassData.interfaces} " +
                "SuperClasses=${classContext.currentClassData.superClasses}"
    }

    // Enum comparison goes by declaration order, so this matches DEBUG and any level declared
    // before it.
    if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) {
        val pw = PrintWriter(System.out.writer(Charsets.UTF_8))
        // The trace printer sits innermost, just ahead of the next visitor, so it prints the
        // bytecode after every adapter added below has changed it.
        newClassVisitor = TraceClassVisitor(newClassVisitor, pw)
    }

    // Both the parameter flag and the adapter's own accept check on the class context must hold.
    // Otherwise this adapter is left out of the chain for this class.
    if (parameters.get().shouldInstrumentFirebaseMessaging.get() &&
        FirebaseMessagingServiceClassAdapter.accept(classContext)
    ) {
        newClassVisitor = FirebaseMessagingServiceClassAdapter(apiVersion, newClassVisitor, logger)
        logger.invoke { "Added FirebaseMessagingServiceClassAdapter for $className." }
    }
    if (parameters.get().shouldInstrumentWebview.get() &&
        WebViewClientClassAdapter.accept(classContext)
    ) {
        newClassVisitor = WebViewClientClassAdapter(apiVersion, newClassVisitor, logger)
        logger.invoke { "Added WebViewClientClassAdapter for $className." }
    }
    if (parameters.get().shouldInstrumentOkHttp.get() &&
        OkHttpClassAdapter.accept(classContext)
    ) {
        newClassVisitor = OkHttpClassAdapter(apiVersion, newClassVisitor, logger)
        logger.invoke { "Added OkHttpClassAdapter for $className." }
    }
    if (parameters.get().shouldInstrumentOnLongClick.get() &&
        OnLongClickClassAdapter.accept(classContext)
    ) {
        newClassVisitor = OnLongClickClassAdapter(apiVersion, newClassVisitor, logger)
        logger.invoke { "Added OnLongClickClassAdapter for $className." }
    }
    if (parameters.get().shouldInstrumentOnClick.get() &&
        OnClickClassAdapter.accept(classContext)
    ) {
        // Added last, so it sits outermost and receives each class event before the other adapters
        // do.
        newClassVisitor = OnClickClassAdapter(apiVersion, newClassVisitor, logger)
        logger.invoke { "Added OnClickClassAdapter for $className." }
    }
    return newClassVisitor
}
