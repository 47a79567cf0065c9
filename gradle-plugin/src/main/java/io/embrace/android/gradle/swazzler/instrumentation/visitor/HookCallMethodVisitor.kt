/*
 * The method visitor that the class adapters wrap around a watched method.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Inserts a call to [hook] at the start of the visited method, passing it the reference locals in
 * [argumentSlots] (0 is `this`); the method's own code follows unchanged. The stack is empty again
 * after the call, so the method's frames stay valid; AGP recomputes the maxs of instrumented
 * methods (RegisterAsmTaskAction sets COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS).
 */
internal class HookCallMethodVisitor(
    api: Int,
    methodVisitor: MethodVisitor,
    private val hook: SdkHook,
    private vararg val argumentSlots: Int
) : MethodVisitor(api, methodVisitor) {

    /**
     * super.visitCode runs first, so the call lands before the method's first instruction. For
     * onClick, slots 0 and 1 give ALOAD 0, ALOAD 1, then INVOKESTATIC ViewClickHooks.onClick,
     * which takes both references and returns void.
     */
    override fun visitCode() {
        super.visitCode()
        argumentSlots.forEach { visitVarInsn(Opcodes.ALOAD, it) }
        // false because the owner is a class, not an interface.
        visitMethodInsn(Opcodes.INVOKESTATIC, hook.owner, hook.name, hook.descriptor, false)
    }
}
