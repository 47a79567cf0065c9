/*
 * Hooks click listeners. accept selects any class that has View.OnClickListener among its
 * interfaces, and the base adapter adds the hook to that class's own onClick, passing slots 0 and
 * 1, the listener and the view.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the click hook with the listener and the view at the start of `onClick(View)` of a
 * `View.OnClickListener` implementation.
 */
class OnClickClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (lazyMessage: () -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    mapOf("onClick(Landroid/view/View;)V" to HookedMethod(SdkHooks.ON_CLICK, 0, 1))
) {
    companion object {
        /**
         * A subclass that inherits onClick without overriding it is accepted, but it has no
         * onClick to visit. The call is added only where the method is declared.
         */
        private const val LISTENER = "android.view.View\$OnClickListener"

        /**
         * True when the class implements the listener itself or through a super class.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains(LISTENER)
    }
}
