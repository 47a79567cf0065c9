/*
 * Carries a message and, optionally, the underlying cause to RuntimeException, so callers need not
 * declare or catch it.
 */
package io.embrace.android.gradle.swazzler.plugin;

/**
 * Unchecked failure of the swazzler plugin.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
