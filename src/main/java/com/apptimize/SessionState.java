/*
 * Keeps one counter per issue type in an EnumMap.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

// counts the issues met in a session, by type
public class SessionState {

    private final Map<IssueType, Integer> issues = new EnumMap<IssueType, Integer>(IssueType.class);

    public void record(IssueType type) {
        // Reads the count, 0 when absent, and stores one more: the first MISMATCH stores 1, the
        // next 2.
        issues.put(type, getIssueCount(type) + 1);
    }

    public int getIssueCount(IssueType type) {
        Integer count = issues.get(type);
        return count == null ? 0 : count;
    }
}
