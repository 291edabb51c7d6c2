/*
 * Builds dotted keys and quoted names for log text.
 */
package com.apptimize;

public class MessageFormatter {

    // joins the parts that are neither null nor empty with "."
    public static String buildKey(String prefix, String group, String name) {
        StringBuilder key = new StringBuilder();
        // Example: ("app", null, "title") gives app.title, and (null, "", "x") gives x.
        for (String part : new String[] {prefix, group, name}) {
            if (part != null && part.length() > 0) {
                if (key.length() > 0) {
                    key.append('.');
                }
                key.append(part);
            }
        }
        return key.toString();
    }

    // quotes a name for a log line
    public static String describe(String name) {
        // Plain concatenation, so a null name gives the quoted text null.
        return "\"" + name + "\"";
    }
}
