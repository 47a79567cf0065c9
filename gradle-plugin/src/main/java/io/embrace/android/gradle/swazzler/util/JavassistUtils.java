/*
 * A stateless Javassist lookup that scans a CtClass's declared methods for one matching both name
 * and descriptor.
 */
package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * Javassist helpers of the legacy swazzler.
 */
@Deprecated
public final class JavassistUtils {

    private JavassistUtils() {
    }

    /**
     * Finds a method declared in the class itself (not inherited) by name and JVM descriptor, e.g.
     * "onClick" and "(Landroid/view/View;)V".
     *
     * @return The method, or null when the class declares none that matches.
     */
    public static CtMethod findDeclaredMethod(CtClass ctClass, String name, String signature) {
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            // Requiring the descriptor as well separates overloads, which share a name but differ
            // in descriptor.
            if (method.getName().equals(name) && method.getSignature().equals(signature)) {
                return method;
            }
        }
        return null;
    }
}
