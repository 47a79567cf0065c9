package io.embrace.android.gradle.swazzler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/**
 * A simple logging wrapper class.
 *
 * @param <T> The class.
 */
public final class Logger<T> {

    /**
     * Static, so one level is shared by every Logger instance. DEFAULT (4) is above every named
     * level, so nothing is promoted to ERROR until setEmbraceLogLevel lowers it.
     */
    private static Logger.EmbraceLogLevel logLevel = EmbraceLogLevel.DEFAULT;

    /**
     * Sets the EmbraceLogLevel
     *
     * @param logLevel Gradle property specified log level
     */
    public static void setEmbraceLogLevel(String logLevel) {
        // Compare against the list of allowed values.
        Logger.EmbraceLogLevel embraceLogLevel = Logger.EmbraceLogLevel.forName(logLevel);
        // Names match case-insensitively. A null name finds no match, so embraceLogLevel is null
        // and the last branch runs.
        Logger<Logger> logger = newLogger(Logger.class);

        if (embraceLogLevel != null) {
            Logger.logLevel = embraceLogLevel;
            // The level is set before this call, so with DEBUG or INFO this message itself comes
            // out at ERROR as "info: ...".
            logger.info("Embrace LogLevel set to " + Logger.logLevel.name());
        } else if (logLevel != null) {
            logger.error(String.format("Unable to set Embrace Loglevel for value: \"%s\", using default instead", logLevel));
            logger.error(String.format("valid options: %s", Logger.EmbraceLogLevel.valuesString()));
            // An unrecognised value resets to DEFAULT, even if an earlier call had set a lower
            // level.
            Logger.logLevel = Logger.EmbraceLogLevel.DEFAULT;
        } else {
            // A null value means the property was not given. The current level is left unchanged.
            logger.info(
                String.format(
                    "To configure an elevated log level, use the \"-P%s\" option",
                    "embrace.logLevel"
                )
            );
        }
    }

    /**
     * The internal slf4j logger.
     */
    final org.gradle.api.logging.Logger logger;

    /**
     * The format string each message gets embedded within.  This allows each
     * log message the ability to be easily tagged to this plugin.
     */
    final String logFormat;

    /**
     * Constructor.
     *
     * @param clazz The class type to use within output messages.
     */
    Logger(Class<T> clazz) {
        // check for null...
        if( clazz == null )
            throw new IllegalArgumentException("Class instance is null.");

        this.logger = Logging.getLogger(clazz);
        // Example: SwazzleManifest.class gives "[SwazzlerPlugin] [SwazzleManifest] %s". The
        // message is passed as a format argument, so any '%' inside it is printed as it is.
        this.logFormat = "[SwazzlerPlugin] [" + clazz.getSimpleName() + "] %s";
    }

    /**
     * Log to the DEBUG level, or to the ERROR level if the Embrace log level is DEBUG.
     *
     * @param msg The message to print.
     */
    public void debug(String msg) {
        this.debug(msg, null);
    }

    /**
     * Log to the DEBUG level, or to the ERROR level if the Embrace log level is DEBUG.
     *
     * @param msg The message to print.
     * @param t   Error to print.
     */
    public void debug(String msg, Throwable t) {
        // This is promoted only at level DEBUG (0). The message is then sent at Gradle ERROR with
        // a "debug: " prefix, so it shows even when Gradle filters out DEBUG.
        if (Logger.logLevel.getLogLevel()
            <= Logger.EmbraceLogLevel.DEBUG.getLogLevel()) {
            error("debug: " + msg, t);
        } else {
            log(LogLevel.DEBUG, msg, t);
        }
    }

    /**
     * Log to the INFO level.
     *
     * @param msg The message to print.
     */
    public void info(String msg) {
        this.info(msg, null);
    }

    /**
     * Log to the INFO level.
     *
     * @param msg The message to print.
     * @param t   The throwable to print.
     */
    public void info(String msg, Throwable t) {
        // This is promoted at DEBUG (0) or INFO (1). With WARN (2), for example, the message stays
        // at Gradle INFO.
        if (Logger.logLevel.getLogLevel()
            <= Logger.EmbraceLogLevel.INFO.getLogLevel()) {
            error("info: " + msg, t);
        } else {
            log(LogLevel.INFO, msg, t);
        }
    }

    /**
     * Log to the WARN level.
     *
     * @param msg The message to print.
     */
    public void warn(String msg) {
        this.warn(msg, null);
    }

    /**
     * Log to the WARN level.
     *
     * @param msg The message to print.
     * @param t   The throwable to print.
     */
    public void warn(String msg, Throwable t) {
        // This is promoted at DEBUG, INFO or WARN. With ERROR or DEFAULT it stays at Gradle WARN.
        if (Logger.logLevel.getLogLevel()
            <= Logger.EmbraceLogLevel.WARN.getLogLevel()) {
            error("warn: " + msg, t);
        } else {
            log(LogLevel.WARN, msg, t);
        }
    }

    /**
     * Log to the ERROR level.
     *
     * @param msg The message to print.
     */
    public void error(String msg) {
        this.error(msg, null);
    }

    /**
     * Log to the ERROR level.
     *
     * @param msg The message to print.
     * @param t   The throwable to print.
     */
    public void error(String msg, Throwable t) {
        // Errors are never promoted or prefixed.
        this.log(LogLevel.ERROR, msg, t);
    }

    /**
     * Log a message to the logger.
     *
     * @param logLevel The log level to use.
     * @param msg      The message to print.
     * @param t        The throwable to print.
     */
    void log(LogLevel logLevel, String msg, Throwable t) {
        // check for null...
        if (logLevel == null)
            throw new IllegalArgumentException("Log level is null.");


        // log directly to the appropriate log level...
        logger.log(logLevel, String.format(logFormat, msg), t);

    }

    /**
     * Constructs a new Logger.
     *
     * @param clazz The class type to use.
     * @param <T>   The generics type.
     * @return An instance of self.
     */
    public static <T> Logger<T> newLogger(Class<T> clazz) {
        return new Logger<>(clazz);
    }

    /**
     * Supported EmbraceLogLevels
     */
    public enum EmbraceLogLevel {
        /**
         * The numbers set the promotion thresholds: a message of level X is promoted when the
         * current value is at most X's value. DEFAULT must stay highest so it promotes nothing,
         * and ERROR promotes nothing because no method compares against it.
         */
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        DEFAULT(4);

        private int logLevel;

        EmbraceLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        /**
         * Return matching EmbraceLogLevel for a given macro name or null if not found
         *
         * @param name of EmbraceLogLevel
         * @return matching EmbraceLogLevel
         */
        public static EmbraceLogLevel forName(String name) {
            // Enum names are unique ignoring case, so at most one value can match. Null returns
            // null.
            Optional<EmbraceLogLevel> matchingLogLevel = Arrays.stream(EmbraceLogLevel.values()).filter(logLevel -> logLevel.name().equalsIgnoreCase(name)).findAny();
            if (matchingLogLevel.isPresent()) {
                return matchingLogLevel.get();
            }
            return null;
        }

        /**
         * Return comma separated string of EmbraceLogLevel names (lowercase)
         *
         * @return comma separated string of EmbraceLogLevel names
         */
        public static String valuesString() {
            List<String> levelNames = new ArrayList<>();
            for (EmbraceLogLevel s : EmbraceLogLevel.values()) {
                // The list includes "default": "debug, info, warn, error, default".
                levelNames.add(s.name().toLowerCase());
            }

            return String.join(", ", levelNames);
        }

        int getLogLevel() {
            return logLevel;
        }
    }
}
