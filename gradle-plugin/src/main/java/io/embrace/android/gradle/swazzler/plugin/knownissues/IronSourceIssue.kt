/*
 * Recognizes a build failure by case-insensitive substring match on its text and turns it into a
 * SwazzlerException carrying remediation advice. Callers check isKnownIssue against the failure
 * message first, and only then call performAction. performAction embeds originalStacktrace, which
 * must be set beforehand, or the message ends with the text "null".
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

class IronSourceIssue : KnownIssueListener() {

    override val name = "IronSource Mediation SDK Issue"
    /**
     * Either phrase alone is enough, so a message containing only "COM.IRONSOURCE.MEDIATIONSDK"
     * still matches.
     */
    override fun isKnownIssue(failure: String): Boolean = failure.contains("com.ironsource.mediationsdk", ignoreCase = true) ||
        failure.contains("actually defines class", ignoreCase = true)

    /**
     * Never returns normally, because the exception is thrown unconditionally.
     */
    override fun performAction(): Unit = throw SwazzlerException(
        "Unable to transform all jars correctly. This can be caused by a library defining classes with names that only differ in case (e.g. m.class and M.class). Because of this, the build fails because of duplicated classes.\n" +
            "Please follow any of these suggestions:\n" +
            "\t- set ASM as your default transform api by upgrading embrace plugin to version 5.3.0 or greater (Recommended)\n" +
            "\t\tIf you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:\n" +
            "\t\t\tembrace.useAsmTransformApi=false\n" +
            "\t- or add the following configuration to your build.gradle file: (https://sdk-docs.example/docs/android/features/build-options/#encodeextractedfilenames-bool)\n" +
            "\t\tswazzler {\n" +
            "\t\t\tencodeExtractedFileNames = true\n" +
            "\t\t}\n" +
            "Stacktrace:\n$originalStacktrace",
    )
}
