package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.Validate;

/**
 * A non-instantiable holder for the messages shown to users.
 */
public final class PluginErrorMessages {

    // error message when app ID is not set
    static final String ERROR_NOT_SET_APP_ID
            = "The Embrace App ID was not set. "
            + "Go to https://docs.example/android/ for instructions on how to set this value.";

    // fail when app ID is not valid
    // Template parameters: app id
    static final String ERROR_INVALID_APP_ID
            = "The Embrace App ID (%s) is invalid. "
            + "Go to https://docs.example/android/ for instructions on how to set this value.";

    // error message when API token is not set
    static final String ERROR_NOT_SET_API_TOKEN
            = "The Embrace API token was not set. "
            + "Go to https://docs.example/android/ for instructions on how to set this value.";

    // fail when API token is not valid
    // Template parameters: api token, app id
    static final String ERROR_INVALID_API_TOKEN
            = "The Embrace API token (%s) is invalid for the App ID (%s). "
            + "Please check https://dashboard.example/settings/organization/api and verify that the API "
            + "token displayed matches what was provided.";

    // instruct user to clean the project to resolve the issue
    static final String ERROR_PROJECT_CLEAN_NEEDED = "Please run 'Build > Clean project' first to solve this.";

    private PluginErrorMessages() {

    }

    public static String getInvalidAppIdError(String appId) {
        // Only null is rejected here, so an empty app ID still produces a message, unlike in
        // getInvalidApiTokenError.
        Validate.notNull(appId, "App ID is null.");
        return String.format(ERROR_INVALID_APP_ID, appId);
    }

    /**
     * The parameters are (appId, apiToken), but the template expects the token first, so the
     * format call swaps them. For example, app "a" and token "t" give "The Embrace API token (t)
     * is invalid for the App ID (a). ...".
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        Validate.notEmpty(appId, "App ID is null or blank.");
        Validate.notNull(apiToken, "API token is null.");

        return String.format(ERROR_INVALID_API_TOKEN, apiToken, appId);
    }

    public static String getNotSetApiTokenError() {
        return ERROR_NOT_SET_API_TOKEN;
    }

    public static String getNotSetAppIdError() {
        return ERROR_NOT_SET_APP_ID;
    }

    public static String getProjectCleanNeeded() {
        return ERROR_PROJECT_CLEAN_NEEDED;
    }
}
