/*
 * Gradle task that compresses one input file into the directory of its declared output file. onRun
 * reads the input file and passes it, with the output's parent directory, to the current
 * compressor, treating a null result as failure. Any exception is sent to the build reporter and
 * rethrown as a TaskException. The compressor defaults to zstd and can be replaced through
 * setFileCompressor before the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.SkipWhenEmpty;

/**
 * Task used to compress file with zstandard (zstd) compressor.
 */
public class FileCompressionTask extends GradleTask {

    private static final Logger logger = Logger.newLogger(FileCompressionTask.class);

    private FileCompressor fileCompressor;

    private final RegularFileProperty originalFile;

    private final RegularFileProperty compressedFile;

    public FileCompressionTask() {
        super();

        fileCompressor = new ZstdFileCompressor(getBuildReporter());

        originalFile = getObjects().fileProperty();
        compressedFile = getObjects().fileProperty();
    }

    @Override
    public void onRun() {
        try {
            logger.info("Starting file compression task");

            File originalFile = this.getOriginalFile()
                    .getAsFile()
                    .get();

            compressFile(originalFile);
        } catch (Exception e) {
            getBuildReporter().get()
                    .onException(e);
            throw new TaskException("Failed compressing artifact.", e);
        }
    }

    private void compressFile(File origin) {
        // Only the parent directory of the output file is handed over; the output's own file name
        // is not passed to the compressor.
        String destination = compressedFile.getAsFile()
                .get()
                .getParent();
        File resultCompressedFile = fileCompressor.compress(origin, destination);

        if (resultCompressedFile == null) {
            throw new TaskException("Error while compressing file");
        }

        logger.info("File successfully compressed.");
    }

    @OutputFile
    public RegularFileProperty getCompressedFile() {
        return this.compressedFile;
    }

    @InputFiles
    @SkipWhenEmpty
    public RegularFileProperty getOriginalFile() {
        return this.originalFile;
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }
}
