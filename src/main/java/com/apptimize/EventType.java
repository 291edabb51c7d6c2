/*
 * Kinds of history entry; ExperimentStore.recordDouble tags its entries VALUE.
 */
package com.apptimize;

public enum EventType {
    EVENT, VALUE
}
