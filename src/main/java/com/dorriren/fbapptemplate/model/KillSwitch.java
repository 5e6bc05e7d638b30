/*
 * Two values from the backend: whether to stop the app, and the message to show. They default to
 * false and null.
 */
package com.dorriren.fbapptemplate.model;

/**
 * The backend's answer to the kill switch check. Field names match its JSON keys.
 */
public class KillSwitch {
    public boolean ShuldKillApplication;
    public String Message;

    /**
     * The default, which lets the application run.
     */
    public static KillSwitch getInstance() {
        return new KillSwitch();
    }
}
