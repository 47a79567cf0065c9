/*
 * Wraps the non-transform exceptions of the swazzle transform in a TransformException, keeping the
 * cause.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.TransformException;

/**
 * Failure of the swazzle transform; it fails the transform task.
 */
@Deprecated
public class SwazzleTransformException extends TransformException {

    public SwazzleTransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
