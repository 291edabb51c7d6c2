/*
 * Writes one line per call to standard error as level, tag and message; error and severe also
 * print the throwable's stack trace.
 */
package com.apptimize;

public class Logger {

    public static boolean flowFlag = false;

    public static void debug(String tag, String message) {
        log("DEBUG", tag, message, null);
    }

    public static void notice(String tag, String message) {
        log("NOTICE", tag, message, null);
    }

    public static void warn(String tag, String message) {
        log("WARN", tag, message, null);
    }

    public static void error(String tag, String message, Throwable thrown) {
        log("ERROR", tag, message, thrown);
    }

    public static void severe(String tag, String message, Throwable thrown) {
        log("SEVERE", tag, message, thrown);
    }

    /**
     * Example: debug("Store", "ready") prints DEBUG Store: ready; a null thrown prints the line
     * alone.
     */
    private static void log(String level, String tag, String message, Throwable thrown) {
        System.err.println(level + " " + tag + ": " + message);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }
}
