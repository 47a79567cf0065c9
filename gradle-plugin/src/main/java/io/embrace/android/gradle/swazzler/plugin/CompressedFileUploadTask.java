/*
 * A Gradle task that sends the compressed mapping file as a multipart form. It checks that the
 * file exists and picks the upload URL: the configured one, or else the PROGUARD endpoint on the
 * configured host. It adds the app id, the API token, the build id and the file under its given
 * name, then passes the body to executeUpload with a callback that only logs. A TaskException is
 * reported and rethrown, while an IOException is logged and reported without failing the task.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.SkipWhenEmpty;

/**
 * Uploads the file compressed by {@link FileCompressionTask} (the deobfuscation mapping) to the
 * upload service, under the given file name.
 */
public class CompressedFileUploadTask extends GradleUploadTask {

    /**
     * Static, so one logger is shared by every task instance and by the anonymous callback.
     */
    private static final Logger logger = Logger.newLogger(CompressedFileUploadTask.class);

    /**
     * The file part is sent as opaque bytes.
     */
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");

    /**
     * Created in the constructor through the base class's ObjectFactory, so Gradle can wire them
     * and track them as inputs.
     */
    private final Property<String> buildId;

    private final Property<String> filename;

    private final RegularFileProperty uploadFile;

    public CompressedFileUploadTask() {
        super();

        buildId = getObjects().property(String.class);
        filename = getObjects().property(String.class);
        uploadFile = getObjects().fileProperty();
    }

    @Override
    public void onRun() {
        // Gradle skips the task when the file is missing; this covers a direct run as well.
        File file = uploadFile.getAsFile().getOrNull();
        // A null file means the property has no value. exists covers a path that was set for a
        // file never produced.
        if (file == null || !file.exists()) {
            logger.info("No compressed file to upload, skipping upload.");
            return;
        }

        // get throws if the plugin has not set the service on this task.
        DependencyInjectionProvider provider = getDependencyInjectionProvider().get();
        // getOrElse builds its fallback eagerly, so getConfig runs even when a URL is set.
        String url = getUrlSymbolUpload().getOrElse(EmbraceEndpoint.PROGUARD.urlFor(provider.getConfig()));
        // The part names come from the base class's KEY_ constants. The app id, the API token and
        // the build id must have values, because get on an empty property throws before anything
        // is sent.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, getAppId().get())
                .addFormDataPart(KEY_API_TOKEN, getApiToken().get())
                .addFormDataPart(KEY_BUILD_ID, buildId.get())
                .addFormDataPart(KEY_MAPPING_FILE, filename.get(), RequestBody.create(file, OCTET_STREAM))
                .build();
        try {
            // The callback only logs, so both a success and an error status leave the task
            // successful.
            executeUpload(url, body, new UploadResponse() {
                @Override
                public void onResponse(ResponseBody responseBody) {
                    logger.info("File " + filename.get() + " successfully uploaded.");
                }

                @Override
                public void onError(String message, int responseCode) {
                    logger.warn(message);
                }
            });
        } catch (TaskException e) {
            // Reported before rethrowing, so the reporter and the checkpoints see the failure that
            // then fails the task.
            onException(e);
            throw e;
        } catch (IOException e) {
            // Only an invalid token fails the build; an unreachable service is reported.
            logger.error("Failed uploading " + filename.get(), e);
            // The reporter still records it, so the failure remains visible after the build.
            onException(e);
        }
    }

    /**
     * The build id is a task input, so a different id makes the task out of date.
     */
    @Input
    public Property<String> getBuildId() {
        return buildId;
    }

    @Input
    public Property<String> getFilename() {
        return filename;
    }

    /**
     * Gradle skips this task when this input has no file.
     */
    @InputFiles
    @SkipWhenEmpty
    @Optional
    public RegularFileProperty getUploadFile() {
        return uploadFile;
    }
}
