/*
 * Hooks Firebase message delivery. The companion's accept picks the service's subclasses, and the
 * base adapter inserts the hook call into their onMessageReceived, passing slot 1, the message.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the message hook with the message at the start of `onMessageReceived(RemoteMessage)` of a
 * `FirebaseMessagingService` subclass.
 */
class FirebaseMessagingServiceClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (lazyMessage: () -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    mapOf(
        "onMessageReceived(Lcom/google/firebase/messaging/RemoteMessage;)V" to
            HookedMethod(SdkHooks.FCM_MESSAGE_RECEIVED, 1)
    )
) {
    companion object {
        /**
         * Dotted name, the form ClassData uses for super classes. The service itself is not among
         * its own super classes. A subclass that does not override onMessageReceived has no such
         * method to visit.
         */
        private const val SERVICE = "com.google.firebase.messaging.FirebaseMessagingService"

        /**
         * True for a direct or indirect subclass of `FirebaseMessagingService`.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.superClasses.contains(SERVICE)
    }
}
