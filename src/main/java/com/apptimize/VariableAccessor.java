/*
 * Static getters that expose ApptimizeVar's package-private fields to other classes.
 */
package com.apptimize;

public class VariableAccessor {

    public static String getName(ApptimizeVar<?> v) {
        return v.name;
    }

    public static Class<?> getType(ApptimizeVar<?> v) {
        return v.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> v) {
        return v.defaultValue;
    }

    // the default of a String var, else null
    public static String getDefaultString(ApptimizeVar<?> v) {
        // An Integer var gives null even with a default set; a String var whose default is Hi
        // gives Hi.
        return v.type == String.class ? (String) v.defaultValue : null;
    }
}
