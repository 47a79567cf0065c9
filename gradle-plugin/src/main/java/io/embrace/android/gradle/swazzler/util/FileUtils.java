/*
 * Stateless helpers for the legacy swazzler that classify class file names, apply a reversible
 * case encoding to class file names, turn arbitrary names into directory-safe ones, and delete
 * directory trees. encodeFileName and decodeFileName are inverses, and both act on the last path
 * element only. Each expects its own suffix to be present already and cuts it by length, so
 * callers use the is* checks first to tell which form a name is in.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File name and directory helpers of the legacy swazzler.
 *
 * <p>Encoded class file names keep class files apart on case-insensitive file systems, where
 * "a.class" and "A.class" of an obfuscated JAR would overwrite each other when extracted: every
 * upper-case letter of the name becomes the escape character plus its lower-case form, the escape
 * character itself is doubled, and the name ends in ".encoded.class". For example "aB_c.class"
 * becomes "a_b__c.encoded.class". Only the last path element is encoded, so directories keep
 * their names.
 */
@Deprecated
public final class FileUtils {

    private static final String CLASS_FILE_EXTENSION = ".class";
    private static final String ENCODED_CLASS_FILE_EXTENSION = ".encoded.class";
    private static final char ESCAPE_CHAR = '_';

    private FileUtils() {
    }

    /**
     * True for a plain or an encoded class file name (or path).
     */
    public static boolean isClassFile(String fileName) {
        return fileName.endsWith(CLASS_FILE_EXTENSION);
    }

    /**
     * True for a class file name (or path) that {@link #encodeFileName(String)} produced.
     */
    public static boolean isEncodedClassFile(String fileName) {
        return fileName.endsWith(ENCODED_CLASS_FILE_EXTENSION);
    }

    /**
     * True for a class file name (or path) that is not encoded.
     */
    public static boolean isPlainClassFile(String fileName) {
        // An encoded name also ends in .class, so the second check is what tells the two forms
        // apart.
        return isClassFile(fileName) && !isEncodedClassFile(fileName);
    }

    /**
     * Encodes the last element of a plain class file path, e.g. "out/com/a/B.class" gives
     * "out/com/a/_b.encoded.class".
     */
    public static String encodeFileName(String path) {
        // The name starts just after the last '/' or platform separator, so the directory prefix
        // is copied unchanged.
        int nameStart = getNameStart(path);
        // Cuts the six characters of .class by length without checking them. For example,
        // "out/com/a/B.class" gives the name "B".
        String name = path.substring(nameStart, path.length() - CLASS_FILE_EXTENSION.length());
        StringBuilder encoded = new StringBuilder(path.substring(0, nameStart));
        for (char c : name.toCharArray()) {
            // Only ASCII A-Z are escaped; all other characters, including non-ASCII upper case,
            // pass through unchanged.
            if (c >= 'A' && c <= 'Z') {
                encoded.append(ESCAPE_CHAR).append((char) (c - 'A' + 'a'));
            } else if (c == ESCAPE_CHAR) {
                // Doubling keeps an original '_' apart from an escape before a lower-case letter:
                // "a_b" encodes to "a__b", while "aB" encodes to "a_b".
                encoded.append(ESCAPE_CHAR).append(ESCAPE_CHAR);
            } else {
                encoded.append(c);
            }
        }
        return encoded.append(ENCODED_CLASS_FILE_EXTENSION).toString();
    }

    /**
     * Reverses {@link #encodeFileName(String)}, e.g. "com/a/_b.encoded.class" gives
     * "com/a/B.class".
     */
    public static String decodeFileName(String path) {
        int nameStart = getNameStart(path);
        // Strips the fourteen characters of .encoded.class by length, so the input must be an
        // encoded path.
        String name = path.substring(nameStart, path.length() - ENCODED_CLASS_FILE_EXTENSION.length());
        StringBuilder decoded = new StringBuilder(path.substring(0, nameStart));
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An escape with a following character consumes both, and an escape that is the last
            // character has no partner and is copied as is.
            if (c == ESCAPE_CHAR && i + 1 < name.length()) {
                char next = name.charAt(++i);
                // Tracing "a_b__c": 'a' is copied, "_b" gives 'B', "__" gives '_', then 'c' is
                // copied, giving "aB_c".
                decoded.append(next == ESCAPE_CHAR ? ESCAPE_CHAR : (char) (next - 'a' + 'A'));
            } else {
                decoded.append(c);
            }
        }
        return decoded.append(CLASS_FILE_EXTENSION).toString();
    }

    /**
     * Turns a name, such as a JAR input's "group:artifact:version", into one usable as a single
     * directory name: every character other than a letter, digit, '.', '-' or '_' becomes '_'.
     */
    public static String normalizeFileName(String name) {
        // The mapping cannot be reversed, since "a:b" and "a/b" both give "a_b".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Deletes a directory with everything in it.
     */
    public static void removeDirectory(File directory) throws IOException {
        // The walk goes depth first. Files are deleted as they are visited, and each directory is
        // deleted only in postVisitDirectory, after its contents, because a non-empty directory
        // cannot be deleted.
        Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // An error while listing the directory is rethrown, which aborts the walk and
                // leaves the remaining entries in place.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static int getNameStart(String path) {
        // lastIndexOf gives -1 when a separator is absent, so a bare name starts at 0. On Unix
        // both calls look for '/'.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1;
    }
}
