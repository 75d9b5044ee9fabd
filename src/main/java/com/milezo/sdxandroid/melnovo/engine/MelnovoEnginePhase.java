package com.milezo.sdxandroid.melnovo.engine;

/**
 * Engine progress phase; MelnovoEngineState falls back to IDLE when none is set.
 */
public enum MelnovoEnginePhase {
    IDLE,
    BOOTSTRAP,
    WORKER_RUNNING,
    TRANSPORT_REGISTERED,
    MENU_ORCHESTRATION,
    SERVICE_HANDLE_DELIVERED,
    SERVICE_OPEN,
    SERVICE_WRITE_READ,
    SESSION_VERIFIED,
    BLOCKED,
    ERROR
}
