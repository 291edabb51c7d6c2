/*
 * A String-typed Variable that also keeps a default string; usesDefault is always false.
 */
package com.apptimize;

public class StringVariable extends Variable {

    private final String defaultString;

    public StringVariable(String value, String defaultString) {
        super(String.class, value, false);
        this.defaultString = defaultString;
    }

    public String getDefaultString() {
        return defaultString;
    }
}
