/*
 * Plugs into AGP's Transform API as a non-incremental transform over the class files of the whole
 * project, dependencies included. Each run builds a javassist class pool and builds the swazzle
 * manifest from a default config. It hands both to a full transformer, which writes every output.
 * The parameter inputs list the swazzler settings, so a change to any of them makes Gradle rerun
 * the transform.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.gradle.api.Project;

/**
 * The legacy (AGP Transform API) swazzling of a variant's classes, its dependencies included, by
 * the {@link Swazzler} with the directives of the swazzle manifest. AGP runs it as the task
 * transformClassesWithSwazzleFor&lt;Variant&gt;.
 */
@Deprecated
public class SwazzleTransform extends Transform {

    private static final Logger<SwazzleTransform> logger = Logger.newLogger(SwazzleTransform.class);

    /**
     * Read only for the boot class path of its Android extension.
     */
    private final Project project;
    private final SwazzlerExtension swazzlerExtension;
    private final SmartSwazzlingManager smartSwazzlingManager;

    /**
     * @param project               The Android application project, for its boot class path.
     * @param swazzlerExtension     The swazzler settings.
     * @param smartSwazzlingManager Records and applies the swazzling rules.
     */
    public SwazzleTransform(Project project,
                            SwazzlerExtension swazzlerExtension,
                            SmartSwazzlingManager smartSwazzlingManager) {
        this.project = project;
        this.swazzlerExtension = swazzlerExtension;
        this.smartSwazzlingManager = smartSwazzlingManager;
    }

    @Override
    public String getName() {
        // AGP derives the transform task name from this, so changing it renames the task.
        return "swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class files are taken, not Java resources.
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        // The full project scope covers the project, its subprojects and external libraries, so
        // dependency JARs are swazzled too.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Every run is full, which is why the full transformer deletes all outputs first.
        return false;
    }

    /**
     * The settings that change the output, so a change reruns the transform.
     */
    @Override
    public Map<String, Object> getParameterInputs() {
        // Each value is read with get at call time, so every property must have a value by then or
        // the call throws.
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("jarSkipList", swazzlerExtension.getJarSkipList().get());
        inputs.put("classSkipList", swazzlerExtension.getClassSkipList().get());
        inputs.put("swazzlingDisabledVariants", swazzlerExtension.getSwazzlingDisabledVariants().get());
        inputs.put("encodeExtractedFileNames", swazzlerExtension.getEncodeExtractedFileNames().get());
        return inputs;
    }

    @Override
    public void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {
        try {
            // The pool is built first, because the swazzler and the transformer both get this same
            // pool.
            ClassPool classPool = createClassPool(transformInvocation);
            // The config only supplies the method suffix here, which nothing overrides.
            SwazzleManifest manifest = SwazzleManifest.buildManifest(new Config());
            new FullSwazzleTransformer(this, classPool, new Swazzler(classPool, manifest), swazzlerExtension,
                    smartSwazzlingManager, swazzlerExtension.getEncodeExtractedFileNames().get())
                    .run(transformInvocation);
        } catch (TransformException | InterruptedException | IOException e) {
            // Exceptions of the declared types pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a javassist NotFoundException from building the pool,
            // is wrapped in a TransformException subtype. This keeps the throws clause and keeps
            // the cause.
            throw new SwazzleTransformException("Swazzling failed.", e);
        }
    }

    /**
     * A pool resolving, in this order, the inputs, the referenced inputs, the Android boot class
     * path and the JVM's own classes, so the swazzler can walk each class's super classes.
     */
    private ClassPool createClassPool(TransformInvocation transformInvocation) throws NotFoundException {
        // Starts as an empty pool. Javassist searches class paths in the order they are appended,
        // so the calls below set the lookup order.
        ClassPool classPool = new ClassPool();
        appendInputs(classPool, transformInvocation.getInputs());
        appendInputs(classPool, transformInvocation.getReferencedInputs());
        // getByType throws if the project has no Android extension.
        for (File file : project.getExtensions().getByType(BaseExtension.class).getBootClasspath()) {
            classPool.appendClassPath(file.getAbsolutePath());
        }
        // Added last, so the JVM's own classes are used only when no input or boot class path
        // entry has the class.
        classPool.appendSystemPath();
        logger.debug("Class pool created: " + classPool);
        return classPool;
    }

    /**
     * Directory and JAR inputs are both added by absolute path. A path javassist cannot open
     * raises NotFoundException, which transform wraps.
     */
    private static void appendInputs(ClassPool classPool, Collection<TransformInput> inputs) throws NotFoundException {
        for (TransformInput input : inputs) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                classPool.appendClassPath(directoryInput.getFile().getAbsolutePath());
            }
            for (JarInput jarInput : input.getJarInputs()) {
                classPool.appendClassPath(jarInput.getFile().getAbsolutePath());
            }
        }
    }
}
