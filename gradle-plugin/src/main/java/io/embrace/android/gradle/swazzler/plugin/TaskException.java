/*
 * A GradleException subtype that carries a message and, optionally, the cause that made the task
 * give up.
 */
package io.embrace.android.gradle.swazzler.plugin;

import org.gradle.api.GradleException;

/**
 * Fails the running Embrace task, and with it the build.
 */
public class TaskException extends GradleException {

    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
