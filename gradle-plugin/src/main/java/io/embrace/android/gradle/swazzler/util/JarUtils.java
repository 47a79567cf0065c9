/*
 * Static helpers that pack a directory into a jar, unpack a jar into a directory, and derive a
 * name for a build transform's JarInput. When extracting, plain class file names can be encoded
 * through FileUtils. When packing, any encoded names are decoded, so an extract–edit–repack cycle
 * restores the original entry names. getJarInfo chooses between two naming schemes based on
 * whether the input name is exactly forty hex digits.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.api.transform.JarInput;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.oldtransform.JarInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

@Deprecated
public final class JarUtils {

    private static final String JAR_SUFFIX_NAME = ".jar";
    private static final String RUNTIME_SUFFIX_NAME = "-runtime";
    private static final String JETIFIED_PREFIX_NAME = "jetified-";

    private static final Logger logger = Logger.newLogger(JarUtils.class);

    /**
     * matches() requires the whole name to be forty hex characters; a longer name or a name with
     * other characters falls to the pre-4.2 path.
     */
    private static final Pattern JAR_NAME_POST_4_2_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");

    private JarUtils() {
    }

    /**
     * Creates a JAR file from the contents of the directory specified in the java.io.File.
     */
    public static void createJarFileFromDirectory(File destJar, File srcDir, boolean encodeClassNames) throws IOException {
        Validate.notNull(destJar, "Destination JAR file is null.");
        Validate.notNull(srcDir, "Source directory file is null.");

        // This overload only checks for null and converts to Path; the Path overload repeats those
        // checks and also verifies that the source exists and is a directory.
        createJarFileFromDirectory(Paths.get(destJar.getPath()), Paths.get(srcDir.getPath()), encodeClassNames);
    }

    /**
     * Creates a JAR file from the contents of the directory specified in the Path.
     */
    public static void createJarFileFromDirectory(Path destJar, final Path srcDir, boolean encodeClassNames) throws IOException {
        Validate.notNull(destJar, "Destination JAR file is null.");
        Validate.notNull(srcDir, "Source directory file is null.");
        Validate.isTrue(srcDir.toFile().exists(), "Source directory does not exist: " + srcDir);
        Validate.isTrue(srcDir.toFile().isDirectory(), "Source directory is not a directory: " + srcDir);

        // One output stream serves the whole walk; closing it in try-with-resources writes the
        // jar's central directory, even if a visitor throws.
        try (final JarOutputStream out = new JarOutputStream(new FileOutputStream(destJar.toFile()))) {
            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // Directories get an empty entry with no data. The root relativizes to "",
                    // gains a "/", and getJarEntry maps "/" to null, so no root entry is written.
                    JarEntry jarEntry = getJarEntry(dir);
                    if (jarEntry != null) {
                        out.putNextEntry(jarEntry);
                        out.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    JarEntry jarEntry = getJarEntry(file);
                    if (jarEntry != null) {
                        // Copies in 1024-byte chunks until read returns -1; the read never returns
                        // 0 here because the buffer is never empty.
                        byte[] buffer = new byte[1024];
                        out.putNextEntry(jarEntry);

                        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file.toFile()))) {
                            int count;
                            while ((count = in.read(buffer)) > 0) {
                                out.write(buffer, 0, count);
                            }
                        }

                        out.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                JarEntry getJarEntry(Path path) {
                    // Backslashes become forward slashes so that entry names use the jar separator
                    // on every platform.
                    String pathName = srcDir.relativize(path).toString().replace('\\', '/');

                    // A trailing "/" is what marks an entry as a directory when the jar is read
                    // back, which extraction relies on.
                    if (path.toFile().isDirectory() && !pathName.endsWith("/")) {
                        pathName += "/";
                    }

                    // Encoded class file names are decoded back to their original names.
                    if (FileUtils.isEncodedClassFile(pathName)) {
                        return new JarEntry(FileUtils.decodeFileName(pathName));
                    } else if (pathName.equals("/")) {
                        return null;
                    }

                    return new JarEntry(pathName);
                }
            });
        }
    }

    /**
     * Extracts a JAR file to the directory.
     */
    public static void extractJarFileToDirectory(File srcJar, File destDir, boolean encodeClassNames) throws IOException, SecurityException {
        Validate.notNull(srcJar, "Source JAR file is null.");
        Validate.notNull(destDir, "Destination directory file is null.");

        extractJarFileToDirectory(Paths.get(srcJar.getPath()), Paths.get(destDir.getPath()), encodeClassNames);
    }

    /**
     * Extracts a JAR file to the directory.
     */
    public static void extractJarFileToDirectory(Path srcJar, Path destDir, boolean encodeClassNames) throws IOException, SecurityException {
        Validate.notNull(srcJar, "Source JAR file is null.");
        Validate.notNull(destDir, "Destination directory file is null.");
        Validate.isTrue(srcJar.toFile().exists(), "Source JAR file does not exist: " + srcJar);
        Validate.isTrue(destDir.toFile().exists(), "Destination directory does not exist: " + destDir);
        Validate.isTrue(destDir.toFile().isDirectory(), "Destination directory is not a directory: " + destDir);

        // The destination is normalized once so that every entry path can be checked against the
        // same prefix.
        Path normalizedDestDir = destDir.toAbsolutePath().normalize();
        byte[] buffer = new byte[1024];
        try (JarInputStream jis = new JarInputStream(new FileInputStream(srcJar.toFile()))) {
            JarEntry jarEntry;
            while ((jarEntry = jis.getNextJarEntry()) != null) {
                String entryName = jarEntry.getName();

                // Class names are encoded only when the flag is set; other entries keep their
                // names.
                if (encodeClassNames && FileUtils.isPlainClassFile(jarEntry.getName())) {
                    entryName = FileUtils.encodeFileName(entryName);
                }

                // normalize() collapses ".." segments, so an entry like "../x.class" resolves
                // outside the destination and the check below skips it.
                Path outputPath = Paths.get(destDir.toString(), entryName).toAbsolutePath().normalize();
                // Skip entries that would be written outside the destination directory.
                if (!outputPath.startsWith(normalizedDestDir)) {
                    continue;
                }
                File outputFile = outputPath.toFile();
                // Directory entries only create folders and carry no data to copy.
                if (jarEntry.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry may appear without a
                // preceding directory entry.
                new File(outputFile.getParent()).mkdirs();
                try (BufferedOutputStream jarfos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                    int len;
                    // JarInputStream.read returns data from the current entry only and returns -1
                    // at the end of that entry, so each file gets just its own bytes.
                    while ((len = jis.read(buffer)) > 0) {
                        jarfos.write(buffer, 0, len);
                    }
                }
            }
        }
    }

    /**
     * Gets jar info.
     */
    public static JarInfo getJarInfo(JarInput jarInput) {
        // A forty-hex-digit name carries no readable jar name, so the post-4.2 path reads the file
        // name on disk instead; any other name is used as it is.
        String jarName = jarInput.getName();

        if (JAR_NAME_POST_4_2_PATTERN.matcher(jarName).matches()) {
            return getPost42JarInfo(jarInput);
        }

        return getPre42JarInfo(jarInput);
    }

    /**
     * Gets pre 42 jar info.
     */
    private static JarInfo getPre42JarInfo(JarInput jarInput) {
        if (jarInput == null) {
            return null;
        }

        return new JarInfo(jarInput.getName(), JarInfo.JarType.PRE_4_2);
    }

    /**
     * Gets post 42 jar info.
     */
    private static JarInfo getPost42JarInfo(JarInput jarInput) {
        if (jarInput == null) {
            return null;
        }

        // The name comes from the file on disk, not from the JarInput's name, which matched the
        // hex pattern.
        String originalFileName = jarInput.getFile().getName();

        logger.debug(String.format("JAR-INFO: Attempting to process JarInput AGP4.2 {fileName: %s}", originalFileName));

        String fileName = originalFileName;
        // Example: "jetified-foo-runtime.jar" becomes "foo-runtime.jar", then "foo-runtime", then
        // "foo".
        if (originalFileName.startsWith(JarUtils.JETIFIED_PREFIX_NAME)) {
            fileName = originalFileName.substring(JarUtils.JETIFIED_PREFIX_NAME.length());
        }
        logger.debug(String.format("JAR-INFO: {fileName: %s}", fileName));

        // The test uses the original name, but the prefix strip leaves the end unchanged, so the
        // ".jar" removed from fileName is the same suffix.
        if (originalFileName.endsWith(JarUtils.JAR_SUFFIX_NAME)) {
            fileName = fileName.substring(0, fileName.length() - JarUtils.JAR_SUFFIX_NAME.length());
        }
        logger.debug(String.format("JAR-INFO: {fileName: %s}", fileName));

        // Remove the runtime suffix if present.
        if (originalFileName.contains(JarUtils.RUNTIME_SUFFIX_NAME) && fileName.endsWith(JarUtils.RUNTIME_SUFFIX_NAME)) {
            fileName = fileName.substring(0, fileName.length() - JarUtils.RUNTIME_SUFFIX_NAME.length());
        }
        logger.debug(String.format("JAR-INFO: {fileName: %s}", fileName));

        return new JarInfo(fileName, JarInfo.JarType.POST_4_2);
    }
}
