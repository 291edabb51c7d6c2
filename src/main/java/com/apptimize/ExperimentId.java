/*
 * Identifies an experiment by test and variant name and serves as ExperimentStore's map key.
 * Equality and hashing both use the two names, so neither may be null.
 */
package com.apptimize;

public class ExperimentId {

    private final String testName;
    private final String variantName;

    public ExperimentId(String testName, String variantName) {
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return testName;
    }

    public String getVariantName() {
        return variantName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExperimentId)) {
            return false;
        }
        ExperimentId other = (ExperimentId) o;
        return testName.equals(other.testName) && variantName.equals(other.variantName);
    }

    @Override
    public int hashCode() {
        // Example: ids (checkout, green) and (checkout, red) share 31 times the test hash but
        // differ in the variant term.
        return 31 * testName.hashCode() + variantName.hashCode();
    }
}
