/*
 * Hooks WebViewClient page events. accept picks subclasses, and each of the two methods gets its
 * own hook with slots 1 and 2, the web view and the URL.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the page hooks with the web view and the URL at the start of `onPageStarted` and
 * `onPageFinished` of a `WebViewClient` subclass.
 */
class WebViewClientClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (lazyMessage: () -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    mapOf(
        "onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V" to
            HookedMethod(SdkHooks.WEBVIEW_PAGE_STARTED, 1, 2),
        "onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V" to
            HookedMethod(SdkHooks.WEBVIEW_PAGE_FINISHED, 1, 2)
    )
) {
    companion object {
        /**
         * A subclass that overrides only one of the two methods gets only that method's hook.
         */
        private const val WEBVIEW_CLIENT = "android.webkit.WebViewClient"

        /**
         * True for a direct or indirect subclass of `WebViewClient`.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.superClasses.contains(WEBVIEW_CLIENT)
    }
}
