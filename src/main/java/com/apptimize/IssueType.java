/*
 * Kinds of issue that SessionState counts per session.
 */
package com.apptimize;

public enum IssueType {
    MISMATCH
}
