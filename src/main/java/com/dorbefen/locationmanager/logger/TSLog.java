/*
 * Static helpers that frame text for the shared slf4j logger: error and warn add a level prefix,
 * while header and boxRow draw a box. For example, header("Sync") gives a newline, the dashed
 * line, "| Sync", and the dashed line again.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger and the layout of its log messages.
 */
public class TSLog {
    private static final String LINE = "+------------------------------------------------------------\n";

    /**
     * Public and not final, so every class logs through this one logger.
     */
    public static Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static int logLevel;
    private static int maxHistory;

    public static String header(String title) {
        return "\n" + LINE + "| " + title + "\n" + LINE;
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static String error(String text) {
        return "[ERROR] " + text;
    }

    public static String warn(String text) {
        return "[WARNING] " + text;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int max) {
        maxHistory = max;
    }
}
