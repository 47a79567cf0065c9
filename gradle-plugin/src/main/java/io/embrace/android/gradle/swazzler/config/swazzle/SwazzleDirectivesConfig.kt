/*
 * Builds the directive list the legacy swazzler reads, one directive per watched type. Each
 * directive maps the type key to the type name and holds a list of method maps. Each method map
 * carries the method name, its JVM descriptor and a Java source body built from the declaration,
 * the hook call and a forwarding call. InterfaceDirective's key is used for the two listener
 * interfaces, and ClassDirective's key for the three classes.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective
import io.embrace.android.gradle.swazzler.instrumentation.visitor.SdkHooks

/**
 * The directives of the legacy swazzler. They call the same SDK hooks as the ASM adapters of
 * instrumentation.visitor, at the start of the same methods: each body calls the hook and then the
 * original method, which the `$.METHOD` macro names.
 */
val swazzleDirectives: List<SwazzleDirective> = listOf(
    directive(
        InterfaceDirective.KEY_INTERFACE_NAME,
        "android.view.View\$OnClickListener",
        method(
            "onClick",
            "(Landroid/view/View;)V",
            "public void onClick(android.view.View view)",
            SdkHooks.ON_CLICK.javaCall("this, view")
        )
    ),
    directive(
        InterfaceDirective.KEY_INTERFACE_NAME,
        "android.view.View\$OnLongClickListener",
        method(
            "onLongClick",
            "(Landroid/view/View;)Z",
            "public boolean onLongClick(android.view.View view)",
            SdkHooks.ON_LONG_CLICK.javaCall("this, view")
        )
    ),
    directive(
        ClassDirective.KEY_CLASS_NAME,
        "okhttp3.OkHttpClient\$Builder",
        method(
            "build",
            "()Lokhttp3/OkHttpClient;",
            "public okhttp3.OkHttpClient build()",
            SdkHooks.OKHTTP_BUILD.javaCall("this")
        )
    ),
    directive(
        ClassDirective.KEY_CLASS_NAME,
        "android.webkit.WebViewClient",
        method(
            "onPageStarted",
            "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
            "public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon)",
            SdkHooks.WEBVIEW_PAGE_STARTED.javaCall("view, url")
        ),
        method(
            "onPageFinished",
            "(Landroid/webkit/WebView;Ljava/lang/String;)V",
            "public void onPageFinished(android.webkit.WebView view, String url)",
            SdkHooks.WEBVIEW_PAGE_FINISHED.javaCall("view, url")
        )
    ),
    directive(
        ClassDirective.KEY_CLASS_NAME,
        "com.google.firebase.messaging.FirebaseMessagingService",
        method(
            "onMessageReceived",
            "(Lcom/google/firebase/messaging/RemoteMessage;)V",
            "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message)",
            SdkHooks.FCM_MESSAGE_RECEIVED.javaCall("message")
        )
    )
)

/**
 * Wraps one type name and its method maps in a SwazzleDirective. The vararg becomes a list stored
 * under the methods key, so the WebViewClient directive carries a two-element list.
 */
private fun directive(typeKey: String, typeName: String, vararg methods: Map<String, String>) =
    SwazzleDirective(mapOf(typeKey to typeName, ObjectTypeDirective.KEY_METHODS to methods.toList()))

/**
 * A method directive whose body calls [hookCall], then the original method, returning its result
 * unless the declaration is void.
 */
private fun method(name: String, signature: String, declaration: String, hookCall: String): Map<String, String> {
    // The escapes keep the dollar signs literal, so the string is exactly `$.METHOD($$);` and not
    // a Kotlin template.
    val originalCall = "\$.METHOD(\$\$);"
    // Void is detected only by the descriptor ending in `)V`. So onClick's
    // `(Landroid/view/View;)V` gets the bare call, while onLongClick's `(Landroid/view/View;)Z`
    // and build's `()Lokhttp3/OkHttpClient;` get `return ` in front.
    val body = if (signature.endsWith(")V")) originalCall else "return $originalCall"
    // For onClick the body is `public void onClick(android.view.View view) {
    // io.embrace.android.embracesdk.hooks.ViewClickHooks.onClick(this, view); $.METHOD($$); }`.
    // Nothing here checks the declaration against the descriptor; they must agree by hand.
    return mapOf(
        MethodDirective.KEY_METHOD_NAME to name,
        MethodDirective.KEY_METHOD_SIGNATURE to signature,
        MethodDirective.KEY_METHOD_BODY to "$declaration { $hookCall $body }"
    )
}
