/*
 * Keeps one shared logger for the package root that also appends to app.log in the data folder,
 * plus small null-tolerant comparison, wiping and icon helpers. getLogger builds the logger and
 * the log file lazily under the class lock, and getLogFile goes through it, so the file field is
 * always set before it is returned.
 */
package com.teltavan.util;

import com.teltavan.user.AppConfig;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's logger, which also writes to app.log in the data folder, and small helpers.
 */
public class AppLogger {

    private static Logger logger;
    private static File logFile;

    /** Returns the program's logger, opening the log file on first use. */
    public static synchronized Logger getLogger() {
        // Only the first call attaches a file handler; later calls return the same logger, so
        // handlers are never added twice.
        if (logger == null) {
            logger = Logger.getLogger("com.teltavan");
            logFile = new File(AppConfig.getDataFolder(), "app.log");
            try {
                // The second argument, true, appends to an existing app.log instead of truncating
                // it.
                FileHandler handler = new FileHandler(logFile.getPath(), true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
            } catch (IOException e) {
                logger.warning("Unable to open the log file " + logFile + ": " + e.getMessage());
            }
        }
        return logger;
    }

    /** Returns the file the log is written to. */
    public static synchronized File getLogFile() {
        getLogger();
        return logFile;
    }

    /** Null-safe equality. */
    public static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }

    /** Compares two texts, taking null as the empty text. */
    public static boolean equalsText(String a, String b) {
        // Null and the empty text compare equal, so equalsText(null, "") is true.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /** Overwrites the characters with zeros; null is ignored. */
    public static void wipe(char[] value) {
        if (value != null) {
            Arrays.fill(value, '\0');
        }
    }

    /** Returns the window icon (a blank 16x16 image). */
    public static Image getAppIcon() { return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); }
}
