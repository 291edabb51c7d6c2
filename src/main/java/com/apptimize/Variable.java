/*
 * Immutable holder of a value, its type and a usesDefault flag; ExperimentStore wraps raw stored
 * values in one with their runtime class and the flag false.
 */
package com.apptimize;

public class Variable {

    private final Class<?> type;
    private final Object value;
    private final boolean usesDefault;

    public Variable(Class<?> type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }
}
