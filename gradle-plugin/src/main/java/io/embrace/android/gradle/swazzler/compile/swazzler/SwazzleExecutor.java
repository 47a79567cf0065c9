package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Executes class file swazzling.
 */
@Deprecated
public class SwazzleExecutor {

  /**
   * Pool containing all of the classes being presented to the Swazzler.
   */
  final ClassPool classPool;

  /** Swazzler used to perform the bytecode manipulation. */
  final Swazzler swazzler;

  /** Smart Swazzling Manager information. */
  final SmartSwazzlingManager smartSwazzlingManager;

  /** If transformed file name is file name encoded. */
  final boolean encodeExtractedFileNames;

  /**
   * Creates a swazzle executor instance.
   *
   * @param classPool Class pool instance to use for the bytecode manipulation. This is effectively
   *     a cache for all classes. To make things efficient, the pool should encompass all files on
   *     the class path. This way classes are loaded only when needed and then only once.
   * @param swazzler Swazzler to use for the bytecode manipulation.
   * @param encodeExtractedFileNames If transformed file name is file name encoded.
   */
  public SwazzleExecutor(
      ClassPool classPool,
      Swazzler swazzler,
      boolean encodeExtractedFileNames,
      SmartSwazzlingManager smartSwazzlingManager) {
    // Only the pool and the swazzler are checked; the smart swazzling manager is stored as given
    // and is called for every file passed to swazzleFile.
    if (classPool == null) {
      throw new IllegalArgumentException("Class pool instance is null.");
    }

    if (swazzler == null) {
      throw new IllegalArgumentException("Swazzler instance is null.");
    }

    this.smartSwazzlingManager = smartSwazzlingManager;
    this.classPool = classPool;
    this.swazzler = swazzler;
    this.encodeExtractedFileNames = encodeExtractedFileNames;
  }

  /**
   * Swazzles an input class file.
   *
   * @param inputFile Input Java class file. This file will be swazzled and copied into the
   *     appropriate package location in the destination directory.
   * @param destinationDirectory Root of the destination directory. The appropriate package
   *     directories will be created inside of this directory to match the package location of the
   *     swazzled class.
   * @return Whether or not the file was swazzled.
   * @throws SwazzlerException An exception occurred while trying to swazzle the input file.
   */
  public boolean swazzleFile(File inputFile, File destinationDirectory) throws SwazzlerException {
    return swazzleFile(inputFile, destinationDirectory, null);
  }

  /**
   * Swazzles an input class file and records the name of the swazzled class.
   *
   * @param inputFile Input Java class file. This file will be swazzled and copied into the
   *     appropriate package location in the destination directory.
   * @param destinationDirectory Root of the destination directory. The appropriate package
   *     directories will be created inside of this directory to match the package location of the
   *     swazzled class.
   * @param swazzledFilesOutputPath Path passed to the smart swazzling manager when recording the
   *     class.
   * @return Whether or not the file was swazzled.
   * @throws SwazzlerException An exception occurred while trying to swazzle the input file.
   */
  public boolean swazzleFile(
      File inputFile, File destinationDirectory, String swazzledFilesOutputPath)
      throws SwazzlerException {
    if (destinationDirectory == null) {
      throw new IllegalArgumentException("Destination directory is null.");
    }

    if (inputFile == null) {
      throw new IllegalArgumentException("Class file is null.");
    }

    // A missing destination is a caller error and throws IllegalArgumentException, unlike a
    // missing or non-class input file, which throws SwazzlerException.
    if (!destinationDirectory.exists()) {
      throw new IllegalArgumentException(
          "Destination directory does not exist: " + destinationDirectory.getPath());
    }

    if (!inputFile.exists()) {
      throw new SwazzlerException("Input file does not exist: " + inputFile);
    }

    if (!FileUtils.isClassFile(inputFile.getName())) {
      throw new SwazzlerException("Input file is not a Java class file: " + inputFile);
    }

    try {
      CtClass swazzleClass = null;

      // The class is built from this file's bytes and the stream is closed before any swazzling
      // starts.
      try (InputStream inputStream =
          new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)))) {
        swazzleClass = classPool.makeClass(inputStream);
      }

      if (swazzleClass == null) {
        throw new SwazzlerException(
            "Class could not be loaded from file: " + inputFile.getPath());
      }

      // Get the swazzle directives for the class.
      List<ClassDirective> classDirectives = swazzler.getClassDirectives(swazzleClass);
      List<InterfaceDirective> interfaceDirectives = swazzler.getInterfaceDirectives(swazzleClass);

      boolean isClassSwazzled = false;
      // A class matching no class or interface directive is never written to the destination; it
      // is only reported to the manager as unswazzled.
      if (!classDirectives.isEmpty() || !interfaceDirectives.isEmpty()) {
        isClassSwazzled = true;

        // Melt the class, if not already melted.
        swazzleClass.defrost();

        // Call the pre-swazzle method.
        swazzler.onPreSwazzleClass(swazzleClass);

        // Swazzle the class.
        for (ClassDirective classDirective : classDirectives) {
          // Class directives run before interface directives. Class directives run in the order
          // getClassDirectives returns them, starting with this class and then its super classes.
          swazzler.swazzleClass(swazzleClass, classDirective);
        }

        for (InterfaceDirective interfaceDirective : interfaceDirectives) {
          swazzler.swazzleClass(swazzleClass, interfaceDirective);
        }

        // We record the swazzledClass that we just swazzled
        smartSwazzlingManager.addSwazzledClass(swazzledFilesOutputPath, swazzleClass.getName());

        // Create the output file.
        boolean encodeFileName =
            encodeExtractedFileNames && FileUtils.isEncodedClassFile(inputFile.getName());
        // The output name is encoded only when the option is on and the input file name was itself
        // encoded.
        try (OutputStream outputStream =
            makeFileOutput(
                swazzleClass.getName(),
                destinationDirectory.getPath(),
                encodeFileName)) {
          // In Javassist, toBytecode freezes the class. The defrost after this block lets the pool
          // modify or reload it later.
          outputStream.write(swazzleClass.toBytecode());
        }

        // Defrost the class once it is streamed out.
        swazzleClass.defrost();
      } else {
        // We did not swazzle that class so we let the smart swazzling manager know of it
        smartSwazzlingManager.addUnswazzledClass(
            swazzledFilesOutputPath, swazzleClass.getName());
      }

      return isClassSwazzled;
    } catch (Exception e) {
      // Everything thrown inside the try is wrapped here, including the SwazzlerException for a
      // class that failed to load. The argument checks above it throw unwrapped.
      throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
    }
  }

  /**
   * Gets a data output stream for the file being generated for the swazzled class.
   *
   * @param className Name of the java class. The package prefix will be pulled out of the class
   *     name and will be used to generate relative directories in the destination directory.
   * @param destinationDirectory Root directory where the directory with the appropriate path name
   *     will be created.
   * @param encodeFileNames Whether the output file name is encoded.
   * @return Data output stream ready to be written to.
   */
  private DataOutputStream makeFileOutput(
      String className, String destinationDirectory, boolean encodeFileNames)
      throws FileNotFoundException {
    // For example, destination "out" and class "com.a.B" give "out/com/a/B.class" on a '/'
    // platform.
    String filePathName =
        destinationDirectory
            + File.separatorChar
            + className.replace('.', File.separatorChar)
            + ".class";

    if (encodeFileNames) {
      filePathName = FileUtils.encodeFileName(filePathName);
    }

    // Parent directories are created only when the path has a separator past index 0 and the
    // parent is not ".".
    int fileSeparatorIndex = filePathName.lastIndexOf(File.separatorChar);
    if (fileSeparatorIndex > 0) {
      String directoryName = filePathName.substring(0, fileSeparatorIndex);
      if (!directoryName.equals(".")) {
        File directory = new File(directoryName);
        // The mkdirs result is ignored. If the directory still does not exist, the
        // FileOutputStream below throws FileNotFoundException.
        directory.mkdirs();
      }
    }

    // The caller owns the stream and closes it; swazzleFile uses try-with-resources for this.
    return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePathName)));
  }
}
