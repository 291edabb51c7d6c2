/*
 * Only the method name is kept, as a String value, so getMethodName's cast always holds.
 */
package com.apptimize;

// a variant's code block: its value is the name of the method to run
public class TestMethodRef extends Variable {

    public TestMethodRef(String testName, String methodName, boolean usesDefault, Object unused1, Object unused2) {
        super(String.class, methodName, usesDefault);
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
