/*
 * Owns one SessionState; both getters return that same instance, so counts are shared.
 */
package com.apptimize;

public class SessionManager {

    public static boolean flowFlag = false;

    private final SessionState sessionState = new SessionState();

    public SessionState getSessionState() {
        return sessionState;
    }

    public SessionState getIssueTracker() {
        return sessionState;
    }
}
