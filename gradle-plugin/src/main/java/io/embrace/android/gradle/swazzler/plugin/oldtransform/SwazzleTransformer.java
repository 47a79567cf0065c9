/*
 * Rewrites class files from Android build transform inputs. A JAR input is extracted into a
 * temporary directory, and each class file is walked into a sibling "swazzled-" directory through
 * the swazzle executor. The result is repacked as the output JAR. A directory input is walked
 * straight into its output location. Run must be called before any swazzle method, because it
 * stores the transform context that the skip checks and temporary paths read. Any file that is
 * skipped, not a class, unchanged or failing is copied byte for byte, so the output tree mirrors
 * the input tree.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;

import org.apache.commons.lang3.Validate;

/**
 * Base class for a Transformer.
 */
@Deprecated
abstract class SwazzleTransformer {

    protected final SwazzlerExtension swazzlerExtension;
    /**
     * The same flag goes to JAR extraction, to JAR creation and to the executor, so both halves of
     * a rebuild use one setting.
     */
    protected final Boolean encodeExtractedFileNames;
    protected final SwazzleTransform transform;
    protected final ClassPool classPool;
    protected final Swazzler swazzler;
    protected final SwazzleExecutor swazzleExecutor;
    protected final SmartSwazzlingManager smartSwazzlingManager;
    /**
     * Stays null until run is called; swazzleJarInput and both skip checks dereference it, so
     * calling them earlier throws a NullPointerException.
     */
    protected Context transformContext;
    /**
     * The skip-list properties are read with get() only once, in the constructor; neither filter
     * is rebuilt afterwards.
     */
    private SwazzleFilter jarSwazzleFilter;
    private SwazzleFilter classSwazzleFilter;

    private static final Logger logger = Logger.newLogger(SwazzleTransformer.class);
    /**
     * Keeps the extracted copy and the swazzled copy of one JAR apart under the same temporary
     * directory: both use the same normalized input name, and only this prefix differs.
     */
    private static final String SWAZZLED_DIRECTORY_PREFIX = "swazzled-";

    SwazzleTransformer(SwazzleTransform transform,
                       ClassPool classPool,
                       Swazzler swazzler,
                       SwazzlerExtension swazzlerExtension,
                       SmartSwazzlingManager smartSwazzlingManager,
                       Boolean encodeExtractedFileNames) {
        // The checks run before any field is set; the constructor reads the skip lists from the
        // extension right after, so a null there would otherwise fail with a less clear error.
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager is null.");
        Validate.notNull(transform, "Transform instance is null.");
        Validate.notNull(classPool, "Class pool instance is null.");
        Validate.notNull(swazzler, "Swazzler instance is null.");
        Validate.notNull(swazzlerExtension, "Swazzler extension is null.");
        Validate.notNull(encodeExtractedFileNames, "Encode extracted file names property is null.");

        this.smartSwazzlingManager = smartSwazzlingManager;
        this.transform = transform;
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.swazzlerExtension = swazzlerExtension;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
        this.jarSwazzleFilter = new SwazzleFilter(swazzlerExtension.getJarSkipList().get(), SwazzleFilter.Kind.JAR);
        this.classSwazzleFilter = new SwazzleFilter(swazzlerExtension.getClassSkipList().get(), SwazzleFilter.Kind.CLASS);
        // The executor gets the same class pool, swazzler, smart manager and encoding flag as this
        // transformer.
        swazzleExecutor = new SwazzleExecutor(classPool, swazzler, encodeExtractedFileNames, smartSwazzlingManager);
    }

    /**
     * Only records the context and logs the variant; it has to precede swazzleJarInput and
     * swazzleDirectoryInput because both depend on transformContext.
     */
    void run(TransformInvocation transformInvocation) throws Exception {
        transformContext = transformInvocation.getContext();
        logger.info(String.format("Running Swazzle transformation for variant {%s}", transformContext.getVariantName()));
    }

    /**
     * Returns true after a successful extraction and false on a SecurityException, which is logged
     * rather than thrown; an IOException is wrapped in SwazzleTransformException. A false result
     * makes swazzleJarInput fall back to a clean copy.
     */
    boolean extractJarInput(final File destination, final JarInput jarInput)
            throws SwazzleTransformException {
        File jarFile = jarInput.getFile();

        try {
            logger.debug(String.format("Extracting JAR file {src=%s, dest=%s}.", jarFile, destination));
            // The mkdirs result is ignored, so an existing directory is accepted as is.
            destination.mkdirs();
            JarUtils.extractJarFileToDirectory(jarFile, destination, encodeExtractedFileNames);
        } catch (IOException ioe) {
            throw new SwazzleTransformException(String.format(
                    "An exception was thrown while extracting the JAR file {file=%s, dest=%s}.", jarFile, destination), ioe);
        } catch (SecurityException se) {
            logger.warn(String.format("Could not extract Jar file to directory due to a Security " +
                    "exception {file=%s, dest=%s}.", jarFile, destination), se);
            return false;
        }
        return true;
    }

    /**
     * Goes through a given list of JarInput and removes any duplicates that might be present.
     *
     * @param allJarInputs Original list of JarInput.
     * @return Deduped list of JarInput.
     */
    static List<JarInput> dedupeJarInput(List<JarInput> allJarInputs) {
        // Compares absolute paths, keeps the first JarInput for each path and preserves input
        // order; for example [a.jar, b.jar, a.jar] becomes [a.jar, b.jar]. An empty list gives an
        // empty list.
        Set<String> uniqueJars = new HashSet<>();
        List<JarInput> retList = new ArrayList<>();
        for (JarInput jar : allJarInputs) {
            String fileAbsPath = jar.getFile().getAbsolutePath();
            if (uniqueJars.contains(fileAbsPath)) {
                continue;
            }
            uniqueJars.add(fileAbsPath);
            retList.add(jar);
        }
        return retList;
    }

    /**
     * Unlike a JAR, a directory input is not extracted or repacked: its tree is mirrored directly
     * into the output location, and the modified flag is ignored because every file lands there
     * either way.
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput directoryInput)
            throws SwazzleTransformException {
        File srcDir = directoryInput.getFile();
        File destDir = getOutputFile(outputProvider, directoryInput);

        logger.debug(String.format("Swazzling directory input {src=%s, dest=%s}.", srcDir, destDir));
        destDir.mkdirs();
        try {
            // The directory's own name stands in as the jar name for the smart-swazzling class
            // check and for logging.
            swazzleDirectory(srcDir.getName(), srcDir, destDir);
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format(
                    "An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.",
                    srcDir, destDir), e);
        }
    }

    /**
     * REPLACE_EXISTING lets a clean copy overwrite an output left by an earlier run.
     */
    void cleanCopyJarFile(JarInput jarInput, File outputFile) throws IOException {
        Path inputFile = Paths.get(jarInput.getFile().getPath());
        Files.copy(inputFile, Paths.get(outputFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
    }

    void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput)
            throws SwazzleTransformException {
        // The jar name from JarInfo is what the skip checks and the executor see, while
        // jarInput.getName() is used for temporary and output paths.
        JarInfo jarInfo = JarUtils.getJarInfo(jarInput);
        String jarName = jarInfo.getJarName();
        File outputFile;

        try {
            outputFile = getOutputFile(outputProvider, jarInput);
            // The parent must exist before either the rebuilt JAR or a clean copy is written.
            outputFile.getParentFile().mkdirs();

            // The skip decision comes before any temporary directory is touched, so skipped JARs
            // cost only a copy.
            if (shouldSkipJarSwazzling(jarInfo)) {
                logger.debug(String.format("Clean copying JAR {dest=%s}.", outputFile));
                cleanCopyJarFile(jarInput, outputFile);
                return;
            }

            logger.debug(String.format("About to Swazzle JAR input {src=%s, dest=%s}.",
                    jarInput.getFile(), outputFile));

            // Extraction target, derived from the normalized input name under the transform's
            // temporary directory.
            File srcDir = Paths.get(transformContext.getTemporaryDir().getPath(),
                    FileUtils.normalizeFileName(jarInput.getName())).toFile();
            File destDir = Paths.get(transformContext.getTemporaryDir().getPath(), SWAZZLED_DIRECTORY_PREFIX +
                    FileUtils.normalizeFileName(jarInput.getName())).toFile();

            // Leftovers from an earlier run are deleted so that stale classes cannot end up in the
            // rebuilt JAR.
            if (srcDir.exists()) {
                logger.debug("Deleted extraction directory that already existed: " + srcDir.getPath());
                FileUtils.removeDirectory(srcDir);
            }

            if (destDir.exists()) {
                logger.debug("Deleted swazzled directory that already existed: " + destDir.getPath());
                FileUtils.removeDirectory(destDir);
            }

            // A previous output JAR is removed before a new one is written to that path.
            if (outputFile.exists()) {
                logger.debug("Deleted output JAR file that already existed: " + outputFile);
                Files.delete(Paths.get(outputFile.getPath()));
            }

            logger.debug(String.format("Swazzling directory {src=%s}.", destDir));
            // The short circuit means a failed extraction never reaches swazzleDirectory. If no
            // class changed, the original JAR is copied instead of repacking the swazzled tree,
            // which leaves its bytes identical.
            if (extractJarInput(srcDir, jarInput) && swazzleDirectory(jarName, srcDir, destDir)) {
                logger.debug(String.format("Creating JAR file {src=%s, dest=%s}.", destDir, outputFile));
                JarUtils.createJarFileFromDirectory(outputFile, destDir, encodeExtractedFileNames);
            } else {
                logger.debug(String.format("Clean copying JAR since it did not require modification {src=%s, dest=%s}.",
                        srcDir, outputFile));
                cleanCopyJarFile(jarInput, outputFile);
            }

        } catch (IOException e) {
            // Any IOException from deletion, extraction, walking, repacking or copying is reported
            // with the input's name and file.
            throw new SwazzleTransformException(String.format(
                    "An error occurred swazzling the JAR dependency {name:%s , file:%s}", jarInput.getName(), jarInput.getFile()), e);
        }
    }

    /**
     * Determines whether or not swazzling of this particular Jar should be skipped.
     *
     * @param jarInfo Jar to potentially be skipped.
     * @return True if swazzling should be skipped, false otherwise.
     */
    private boolean shouldSkipJarSwazzling(JarInfo jarInfo) {
        // The checks run in a fixed order: variant disabled, then smart swazzling, then the manual
        // skip list. The first match decides the result and the log message, and only a manual
        // skip logs at info level.
        String jar = jarInfo.getJarName();
        if (swazzlerExtension.isSwazzlingDisabled(transformContext.getVariantName())) {
            logger.debug(String.format("Skipping jar {name:%s} Swazzle: %s", jar, "Swazzling disabled."));
            return true;
        } else if (smartSwazzlingManager.shouldSkipJar(jar)) {
            logger.debug(String.format("Skipping jar {name:%s} Swazzle: %s", jar,
                    "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        } else if (jarSwazzleFilter.shouldSkip(jar)) {
            logger.info(String.format("Skipping jar {name:%s} Swazzle: %s", jar,
                    String.format("Manually specified jar %s to be skipped during swazzling.", jar)));
            return true;
        } else {
            // Otherwise, run swazzling on the jar.
            return false;
        }
    }

    /**
     * Go through each file in a directory and apply Class swazzling on them.
     *
     * @param jarName              Name of the jar being swazzled.
     * @param sourceDirectory      Directory that will be swazzled.
     * @param destinationDirectory Directory that will hold the swazzled directory.
     * @return Whether or not the JAR was modified as a result.
     * @throws IOException
     */
    boolean swazzleDirectory(String jarName, File sourceDirectory, File destinationDirectory) throws IOException {
        // Converts to Path and delegates to the Path overload.
        Path sourceDirectoryPath = Paths.get(sourceDirectory.getPath());
        Path destinationDirectoryPath = Paths.get(destinationDirectory.getPath());
        return swazzleDirectory(jarName, sourceDirectoryPath, destinationDirectoryPath);
    }

    /**
     * Go through each file in a directory and apply Class swazzling on them.
     *
     * @param jarName                  Name of the jar being swazzled.
     * @param sourceDirectoryPath      Directory that will be swazzled.
     * @param destinationDirectoryPath Directory that will hold the swazzled directory.
     * @return Whether or not the JAR was modified as a result.
     * @throws IOException
     */
    boolean swazzleDirectory(String jarName, Path sourceDirectoryPath, Path destinationDirectoryPath) throws IOException {
        // A fresh visitor is created per call, so the modified flag never carries over between
        // JARs.
        logger.debug(String.format("About to swazzle directory {src=%s, dest=%s}.", sourceDirectoryPath, destinationDirectoryPath));
        EmbraceSimpleFileVisitor embraceSimpleFileVisitor =
                new EmbraceSimpleFileVisitor(jarName, sourceDirectoryPath, destinationDirectoryPath);
        // walkFileTree visits a directory before its entries, so preVisitDirectory creates each
        // destination folder before files are copied into it.
        Files.walkFileTree(sourceDirectoryPath, embraceSimpleFileVisitor);
        // True only if the executor reported a change for at least one class; skipped, unchanged
        // and failed classes leave it false.
        return embraceSimpleFileVisitor.modifiedJar;
    }

    /**
     * Mirrors the JAR-level checks but at class level. className is the bare file name passed from
     * visitFile, such as "Foo.class", not a package path.
     */
    private boolean shouldSkipClassSwazzling(String jarName, String className) {
        // Rechecked per class because directory inputs reach here without passing through
        // shouldSkipJarSwazzling.
        if (swazzlerExtension.isSwazzlingDisabled(transformContext.getVariantName())) {
            logger.debug(String.format("Skipping class {%s} Swazzle: %s", className, "Swazzling disabled."));
            return true;
        } else if (smartSwazzlingManager.shouldSkipClass(jarName, className)) {
            logger.debug(String.format("Skipping class {%s} Swazzle: %s", className, "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        } else if (classSwazzleFilter.shouldSkip(className)) {
            logger.info(String.format("Skipping class {%s} Swazzle: %s", className, "Manually specified class to be skipped during swazzling."));
            return true;
        }
        return false;
    }

    /**
     * The output location depends on the input name, the transform's output types and the input's
     * scopes; directory inputs ask for DIRECTORY format.
     */
    File getOutputFile(TransformOutputProvider outputProvider, DirectoryInput directoryInput) {
        return outputProvider.getContentLocation(directoryInput.getName(), transform.getOutputTypes(),
                directoryInput.getScopes(), Format.DIRECTORY);
    }

    /**
     * Same lookup for JAR inputs, asking for JAR format, so swazzleJarInput gets a file path
     * rather than a folder.
     */
    File getOutputFile(TransformOutputProvider outputProvider, JarInput jarInput) {
        return outputProvider.getContentLocation(jarInput.getName(), transform.getOutputTypes(),
                jarInput.getScopes(), Format.JAR);
    }

    /**
     * Mirrors srcDir into destDir one file at a time, and records in modifiedJar whether any class
     * was rewritten by the executor.
     */
    private class EmbraceSimpleFileVisitor extends SimpleFileVisitor<Path> {
        /**
         * The destination of the visitor's travel.
         */
        private final Path destDir;
        /**
         * The source of the visitor's travel.
         */
        private final Path srcDir;
        /**
         * The name the jar currently being processed in this visitor.
         */
        private final String jar;

        /**
         * Flag when updating a JAR file.
         */
        public boolean modifiedJar;

        /**
         * The visitor's travel will update {@code destDir} based on {@code srcDir}.
         */
        EmbraceSimpleFileVisitor(String jar, Path srcDir, Path destDir) {
            modifiedJar = false;
            this.jar = jar;
            this.srcDir = srcDir;
            this.destDir = destDir;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Only the base name is kept, which is what the class-file test and the class skip
            // check receive.
            String fileName = file.toFile().getName();
            // Non-class files such as resources are copied verbatim so the mirrored tree stays
            // complete.
            if (!FileUtils.isClassFile(fileName) || shouldSkipClassSwazzling(jar, fileName)) {
                logger.debug(String.format("Clean copying file {src=%s}.", file));
                cleanCopyOriginalFile(file);
                return FileVisitResult.CONTINUE;
            }

            Path destinationFile = getDestinationFile(file);

            try {
                logger.debug(String.format("About to swazzle class {src=%s, dest=%s}.", file, destinationFile));
                // The executor is given the destination root rather than destinationFile. On a
                // true result this visitor writes nothing for the file itself; only a false result
                // or an exception causes a copy of the original.
                if (swazzleExecutor.swazzleFile(file.toFile(), destDir.toFile(), jar)) {
                    modifiedJar = true;
                    logger.debug(String.format("Swazzled class {src=%s, dest=%s}.", file, destinationFile));
                } else {
                    logger.debug(String.format("Nothing to swazzle in the class. Copying original. {src=%s, dest=%s}.",
                            file, destinationFile));
                    cleanCopyOriginalFile(file);
                }
            } catch (SwazzlerException e) {
                logger.info(String.format(
                        "An error occurred while swazzling file and will be ignored {src=%s, dest=%s}.",
                        file, destinationFile), e);
                cleanCopyOriginalFile(file);
            }

            return FileVisitResult.CONTINUE;
        }

        /**
         * Creates the matching directory under the destination.
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // For the root directory, relativize yields an empty path, so this resolves to destDir
            // itself.
            Path dirToCreate = getDestinationFile(dir);
            dirToCreate.toFile().mkdirs();
            return FileVisitResult.CONTINUE;
        }

        /**
         * REPLACE_EXISTING covers destination files that already exist, such as leftovers in a
         * directory input's output location.
         */
        void cleanCopyOriginalFile(Path file) throws IOException {
            Files.copy(file, getDestinationFile(file), StandardCopyOption.REPLACE_EXISTING);
        }

        Path getDestinationFile(Path f) {
            // Rebases a source path onto the destination: with srcDir /tmp/a and f
            // /tmp/a/com/x/Foo.class, the result is destDir/com/x/Foo.class.
            return Paths.get(destDir.toString(), srcDir.relativize(f).toString());
        }
    }
}
