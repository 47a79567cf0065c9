/*
 * The shared rewriting step of the five hook adapters. visit records the class name for logging.
 * visitMethod looks up each method by name plus descriptor and, on a match, wraps the next
 * visitor's method visitor in a HookCallMethodVisitor.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A method the adapter watches: the hook to call and the locals passed to it (0 is `this`).
 */
internal class HookedMethod(val hook: SdkHook, vararg val argumentSlots: Int)

/**
 * Base of the class adapters: every instance method with code whose name and descriptor is a key
 * of [hookedMethods] gets a call to its hook at its start. Other methods, and the class itself, go
 * to the next visitor unchanged.
 */
abstract class HookClassAdapter internal constructor(
    api: Int,
    nextClassVisitor: ClassVisitor,
    private val logger: (lazyMessage: () -> String) -> Unit,
    private val hookedMethods: Map<String, HookedMethod>
) : ClassVisitor(api, nextClassVisitor) {

    /**
     * Used only in the log message; null until visit runs.
     */
    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // Internal, slash-separated class name.
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // Called first, so every method is still forwarded. A null from the next visitor means the
        // method is dropped, and nothing is wrapped.
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // The key is the name followed directly by the descriptor: onClick plus
        // (Landroid/view/View;)V gives onClick(Landroid/view/View;)V, the form the subclasses'
        // maps use. An overload with another descriptor does not match.
        val hookedMethod = hookedMethods[name + descriptor]
        // Static methods are not the callbacks watched. Abstract ones never reach visitCode.
        if (methodVisitor == null || hookedMethod == null || access and Opcodes.ACC_STATIC != 0) {
            return methodVisitor
        }
        // The lambda defers building the string, so when logging is off the message is never
        // built.
        logger { "${javaClass.simpleName}: calling ${hookedMethod.hook.name} hook in $className.$name$descriptor" }
        // The spread passes the stored slots on as varargs.
        return HookCallMethodVisitor(api, methodVisitor, hookedMethod.hook, *hookedMethod.argumentSlots)
    }
}
