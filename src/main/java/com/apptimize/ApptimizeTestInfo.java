/*
 * Inherits ExperimentId's equality and hashing, so it equals an id with the same names.
 */
package com.apptimize;

// what getExperimentInfos reports of an experiment: its test and variant
public class ApptimizeTestInfo extends ExperimentId {

    public ApptimizeTestInfo(String testName, String variantName) {
        super(testName, variantName);
    }
}
