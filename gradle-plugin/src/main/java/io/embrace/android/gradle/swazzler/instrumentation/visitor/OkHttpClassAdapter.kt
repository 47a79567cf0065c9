/*
 * Hooks OkHttp client creation. accept matches only the builder class, by exact name, and the base
 * adapter adds the hook to its build method, passing slot 0, the builder.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the OkHttp hook with the builder at the start of `OkHttpClient.Builder.build()`, so the
 * SDK can add its interceptors to every client the app builds.
 */
class OkHttpClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (lazyMessage: () -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    mapOf("build()Lokhttp3/OkHttpClient;" to HookedMethod(SdkHooks.OKHTTP_BUILD, 0))
) {
    companion object {
        /**
         * The dollar sign is escaped, so this is the nested class's binary name. Subclasses of the
         * builder do not match, because the name must be equal.
         */
        private const val BUILDER = "okhttp3.OkHttpClient\$Builder"

        /**
         * True for the OkHttp client builder class, which comes in with the app's dependencies.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.className == BUILDER
    }
}
