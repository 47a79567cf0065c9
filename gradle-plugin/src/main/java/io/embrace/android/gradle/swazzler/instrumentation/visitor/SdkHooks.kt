/*
 * Names the static SDK methods that every rewrite calls, in two forms. The owner, name and
 * descriptor are what the ASM visitor emits as INVOKESTATIC, and javaCall gives a Java source call
 * for the legacy directives. Because both forms come from one object, the two instrumentation
 * paths always target the same methods.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

/**
 * A static hook method of the app-side SDK that instrumented code calls.
 *
 * @property owner internal name of the class declaring it
 * @property descriptor JVM method descriptor
 */
internal class SdkHook(val owner: String, val name: String, val descriptor: String) {

    /**
     * The call as Java source, for the legacy swazzle directives, e.g. `a.b.Hooks.onClick(this, view);`.
     */
    fun javaCall(arguments: String): String = "${owner.replace('/', '.')}.$name($arguments);"
}

/**
 * The SDK hooks. The ASM adapters and the legacy swazzle directives call the same ones, each at
 * the start of the method it watches, before the method's own code runs.
 */
internal object SdkHooks {
    /**
     * Internal, slash-separated form; javaCall turns it into the dotted package.
     */
    private const val PACKAGE = "io/embrace/android/embracesdk/hooks"

    /**
     * Takes the listener typed as the interface, then the view. The adapter pushes slot 0 and then
     * slot 1 to match that order.
     */
    val ON_CLICK = SdkHook(
        "$PACKAGE/ViewClickHooks",
        "onClick",
        "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V"
    )
    val ON_LONG_CLICK = SdkHook(
        "$PACKAGE/ViewClickHooks",
        "onLongClick",
        "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V"
    )
    /**
     * A single builder parameter, matching slot 0 in OkHttpClassAdapter and `this` in the
     * directive.
     */
    val OKHTTP_BUILD = SdkHook("$PACKAGE/OkHttpHooks", "onBuild", "(Lokhttp3/OkHttpClient\$Builder;)V")
    /**
     * Only the view and the URL are passed; the favicon argument of onPageStarted is not
     * forwarded.
     */
    val WEBVIEW_PAGE_STARTED = SdkHook(
        "$PACKAGE/WebViewClientHooks",
        "onPageStarted",
        "(Landroid/webkit/WebView;Ljava/lang/String;)V"
    )
    val WEBVIEW_PAGE_FINISHED = SdkHook(
        "$PACKAGE/WebViewClientHooks",
        "onPageFinished",
        "(Landroid/webkit/WebView;Ljava/lang/String;)V"
    )
    /**
     * The message is slot 1 of onMessageReceived, right after `this`.
     */
    val FCM_MESSAGE_RECEIVED = SdkHook(
        "$PACKAGE/FcmHooks",
        "onMessageReceived",
        "(Lcom/google/firebase/messaging/RemoteMessage;)V"
    )
}
