/*
 * Three availability states of the AI backend, each mapped to a short display label; OFFLINE
 * displays as Connecting.
 */
package com.milezo.sdxandroid.ai.backend;

/** Connection / availability state for the backend AI pipeline. */
public enum KdxAiStatus {
    ONLINE,
    OFFLINE,
    FAILED;

    public String userLabel() {
        switch (this) {
            case ONLINE:
                return "Active";
            case OFFLINE:
                return "Connecting";
            case FAILED:
            default:
                return "Unavailable";
        }
    }
}
