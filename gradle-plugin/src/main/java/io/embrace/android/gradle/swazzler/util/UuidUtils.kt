/*
 * A stateless object; JvmStatic lets Java callers invoke the generator as a plain static method.
 */
package io.embrace.android.gradle.swazzler.util

import java.util.UUID

object UuidUtils {
    /**
     * A random UUID as 32 upper-case hex digits without dashes.
     */
    @JvmStatic
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString().replace("-", "").uppercase()
}
