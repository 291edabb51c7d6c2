/*
 * The fields are final and package-private with no getters; VariableAccessor reads them for other
 * classes.
 */
package com.apptimize;

// a dynamic variable: its name, its type and the value used when the store has none
public class ApptimizeVar<T> {

    final String name;
    final Class<T> type;
    final T defaultValue;

    public ApptimizeVar(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
