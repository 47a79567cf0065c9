/*
 * Hooks long click listeners in the same way. The hook receives the listener and the view from
 * slots 0 and 1 and runs before the original body, whose boolean result is left alone.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the long click hook with the listener and the view at the start of `onLongClick(View)` of
 * a `View.OnLongClickListener` implementation.
 */
class OnLongClickClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (lazyMessage: () -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    mapOf("onLongClick(Landroid/view/View;)Z" to HookedMethod(SdkHooks.ON_LONG_CLICK, 0, 1))
) {
    /**
     * accept only gates the class; nothing changes unless the method key in the map also matches.
     */
    companion object {
        /**
         * The dotted binary name of the nested interface, the form that ClassData's interface list
         * uses.
         */
        private const val LISTENER = "android.view.View\$OnLongClickListener"

        /**
         * True when the class implements the listener itself or through a super class.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains(LISTENER)
    }
}
