/*
 * Lifecycle value reported by state(); the shown transports keep ERROR through close().
 */
package com.milezo.melnovo.transport;

public enum TransportState {
    DISCONNECTED,
    PERMISSION_REQUIRED,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
    ERROR
}
