/*
 * An unchecked exception whose only constructor needs both a message and the cause that stopped
 * the setup.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

/**
 * Thrown when an extension cannot be set up.
 */
public class ExtensionException extends RuntimeException {

    public ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
