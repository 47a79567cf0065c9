/*
 * Runs one non-incremental pass of the legacy transform. After the base class's run, it clears
 * every previous output and processes each directory input as it is met. It gathers the JAR inputs
 * of all transform inputs first, so duplicates can be dropped before any JAR is processed.
 * Directory inputs are not deduplicated.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;

/**
 * The transformer of a full (non-incremental) run: the previous outputs are deleted, then every
 * directory input and every distinct JAR input is swazzled, or copied, to its output location.
 */
@Deprecated
class FullSwazzleTransformer extends SwazzleTransformer {

    FullSwazzleTransformer(SwazzleTransform transform,
                           ClassPool classPool,
                           Swazzler swazzler,
                           SwazzlerExtension swazzlerExtension,
                           SmartSwazzlingManager smartSwazzlingManager,
                           Boolean encodeExtractedFileNames) {
        super(transform, classPool, swazzler, swazzlerExtension, smartSwazzlingManager, encodeExtractedFileNames);
    }

    @Override
    void run(TransformInvocation transformInvocation) throws Exception {
        super.run(transformInvocation);
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        // All outputs of earlier runs are removed, since a full run writes every output anew and
        // stale ones would otherwise remain.
        outputProvider.deleteAll();

        // JARs are collected across all inputs first, so dedupeJarInput can see the same JAR
        // arriving through different inputs.
        List<JarInput> jarInputs = new ArrayList<>();
        for (TransformInput input : transformInvocation.getInputs()) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                swazzleDirectoryInput(outputProvider, directoryInput);
            }
            jarInputs.addAll(input.getJarInputs());
        }
        for (JarInput jarInput : dedupeJarInput(jarInputs)) {
            swazzleJarInput(outputProvider, jarInput);
        }
    }
}
