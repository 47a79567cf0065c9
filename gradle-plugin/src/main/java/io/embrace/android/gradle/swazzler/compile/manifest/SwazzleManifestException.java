/*
 * Signals invalid manifest content, such as the blank type name ObjectTypeDirective rejects.
 * Extending SwazzlerException lets callers catch it along with the plugin's other failures.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

/**
 * Thrown when the swazzle manifest or one of its directives holds invalid data.
 */
@Deprecated
public class SwazzleManifestException extends SwazzlerException {

    public SwazzleManifestException(String message) {
        super(message);
    }
}
