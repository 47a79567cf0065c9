/*
 * Base for Gradle tasks that POST data to an upload service. Subclasses call executeUpload with a
 * URL, a request body and a callback. The request carries the app ID in a header and runs through
 * the injected OkHttp client. A 403 is raised as an exception, and every other outcome goes to the
 * callback. The app ID, API token and upload URL are task inputs, created as empty properties in
 * the constructor.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;

public abstract class GradleUploadTask extends GradleTask {

    public static final String HEADER_APP_ID = "X-EM-AID";

    public static final String KEY_API_TOKEN = "token";
    public static final String KEY_APP_ID = "app";
    public static final String KEY_BUILD_ID = "id";
    public static final String KEY_MAPPING_FILE = "file";
    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);
    private Property<String> appId;
    private Property<String> apiToken;
    private Property<String> urlSymbolUpload;

    public GradleUploadTask() {
        super();

        appId = getObjects().property(String.class);
        apiToken = getObjects().property(String.class);
        urlSymbolUpload = getObjects().property(String.class);
    }

    protected void executeUpload(String url, RequestBody requestBody, UploadResponse response)
            throws IOException, TaskException {
        logger.debug("Preparing request for task to " + url);
        // appId.get() throws if the property has no value, so the app ID must be set before an
        // upload runs.
        final Request request = new Request.Builder().url(url)
               .addHeader(HEADER_APP_ID, this.appId.get())
               .post(requestBody)
               .build();

        logger.debug("Executing HTTP call");
        // try-with-resources closes the response once the callbacks return, so onResponse must
        // read the body before it returns.
        try (Response httpResponse = getDependencyInjectionProvider().get()
                .getOkHttpClient()
                .newCall(request)
                .execute()) {
            if (!httpResponse.isSuccessful()) {
                int statusCode = httpResponse.code();
                logger.debug("Response was not successful, status " + httpResponse.code());
                // fail if token is invalid
                if (statusCode == 403) {
                    // A 403 is treated as a bad token and stops the task. getInvalidApiTokenError
                    // itself throws if the app ID is empty or the token is null.
                    String message = PluginErrorMessages.getInvalidApiTokenError(this.appId.get(), this.apiToken.get());
                    logger.error(message);
                    throw new TaskException(message);
                } else {
                    String errMessage = String.format("Skipping upload since upload service returned status code: %d",
                            statusCode);

                    // We failed, log the response if possible
                    if (statusCode >= 400) {
                        ResponseBody body = httpResponse.body();
                        if (body != null) {
                            String bodyText = body.string();
                            if (bodyText != null) {
                                logger.debug("Response raw body: " + bodyText);
                                errMessage = String.format("%s error: %s",
                                        errMessage,
                                        bodyText);
                            }
                        }
                    }
                    // Non-403 failures go to the callback instead of throwing, so the subclass
                    // decides whether the build fails.
                    response.onError(errMessage, statusCode);
                }
            } else {
                logger.debug("Response was successful, status " + httpResponse.code());
                response.onResponse(httpResponse.body());
            }
        }
    }

    @Input
    public Property<String> getApiToken() {
        return apiToken;
    }

    @Input
    public Property<String> getAppId() {
        return appId;
    }

    @Input
    @Optional
    public Property<String> getUrlSymbolUpload() {
        return urlSymbolUpload;
    }

    public interface UploadResponse {
        void onResponse(ResponseBody responseBody) throws IOException;

        void onError(String message, int responseCode);
    }
}
