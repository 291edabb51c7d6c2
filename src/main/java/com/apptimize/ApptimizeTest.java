/*
 * Every subclass must supply baseline, the variant the controller falls back to.
 */
package com.apptimize;

// subclassed by apps: each public no-argument method is a variant's code block
public abstract class ApptimizeTest {

    public abstract void baseline();
}
