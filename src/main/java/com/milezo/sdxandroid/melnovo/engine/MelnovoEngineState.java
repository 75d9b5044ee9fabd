/*
 * Holds an immutable record of engine progress that is built only through the nested Builder: the
 * setters collect values, build() passes the builder to the private constructor, and toBuilder()
 * copies every field back into a fresh builder so a changed state can be derived without touching
 * the original. The constructor replaces a null phase with IDLE and null detail or blocker with
 * empty strings, so readers never see null there, while the three Integer results stay nullable.
 * shortLine() renders phase, handle, session flag and any blocker as one summary line.
 */
package com.milezo.sdxandroid.melnovo.engine;

/**
 * Immutable snapshot of the engine's progress: phase, service handle,
 * open/read/write results and the last blocker.
 */
public final class MelnovoEngineState {
    public final MelnovoEnginePhase phase;
    public final boolean librariesLoaded;
    public final boolean jniOnCreateDone;
    public final boolean workerRunning;
    public final boolean transportRegistered;
    public final boolean menuSeen;
    public final long lastMenuPointer;
    public final long serviceHandle;
    public final boolean handleValid;
    /**
     * The open, write and read results are boxed so that null can mean no result was recorded,
     * which is distinct from a numeric code such as 0.
     */
    public final Integer openResult;
    public final Integer writeResult;
    public final Integer readResult;
    public final boolean closeCalled;
    public final boolean sessionVerified;
    public final boolean vehicleCommunicationVerified;
    public final String detail;
    public final String blocker;

    private MelnovoEngineState(Builder b) {
        // The phase setter accepts null, and this fallback keeps phase non-null so that
        // phase.name() in shortLine cannot throw.
        this.phase = b.phase == null ? MelnovoEnginePhase.IDLE : b.phase;
        this.librariesLoaded = b.librariesLoaded;
        this.jniOnCreateDone = b.jniOnCreateDone;
        this.workerRunning = b.workerRunning;
        this.transportRegistered = b.transportRegistered;
        this.menuSeen = b.menuSeen;
        this.lastMenuPointer = b.lastMenuPointer;
        this.serviceHandle = b.serviceHandle;
        this.handleValid = b.handleValid;
        this.openResult = b.openResult;
        this.writeResult = b.writeResult;
        this.readResult = b.readResult;
        this.closeCalled = b.closeCalled;
        this.sessionVerified = b.sessionVerified;
        this.vehicleCommunicationVerified = b.vehicleCommunicationVerified;
        // The empty-string fallbacks for detail and blocker let shortLine call blocker.isEmpty()
        // without a null check.
        this.detail = b.detail == null ? "" : b.detail;
        this.blocker = b.blocker == null ? "" : b.blocker;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * The chain copies all seventeen fields; a field added to the class must also be added here,
     * or it resets to the builder default whenever a state is derived from an existing one.
     */
    public Builder toBuilder() {
        return builder()
                .phase(phase)
                .librariesLoaded(librariesLoaded)
                .jniOnCreateDone(jniOnCreateDone)
                .workerRunning(workerRunning)
                .transportRegistered(transportRegistered)
                .menuSeen(menuSeen)
                .lastMenuPointer(lastMenuPointer)
                .serviceHandle(serviceHandle)
                .handleValid(handleValid)
                .openResult(openResult)
                .writeResult(writeResult)
                .readResult(readResult)
                .closeCalled(closeCalled)
                .sessionVerified(sessionVerified)
                .vehicleCommunicationVerified(vehicleCommunicationVerified)
                .detail(detail)
                .blocker(blocker);
    }

    /**
     * The handle is printed only when handleValid is true, whatever serviceHandle holds: handle
     * 4096 gives "handle=0x1000", and a negative handle prints as its unsigned 64-bit hex form, so
     * -1 gives sixteen f digits. " blocker=..." is appended only when blocker is non-empty.
     */
    public String shortLine() {
        return "engine phase=" + phase.name()
                + " handle=" + (handleValid ? ("0x" + Long.toHexString(serviceHandle)) : "none")
                + " sessionVerified=" + sessionVerified
                + (blocker.isEmpty() ? "" : (" blocker=" + blocker));
    }

    public static final class Builder {
        /**
         * The defaults match a fresh engine: phase IDLE, booleans false, the pointer and handle 0,
         * results null and strings empty.
         */
        private MelnovoEnginePhase phase = MelnovoEnginePhase.IDLE;
        private boolean librariesLoaded;
        private boolean jniOnCreateDone;
        private boolean workerRunning;
        private boolean transportRegistered;
        private boolean menuSeen;
        private long lastMenuPointer;
        private long serviceHandle;
        private boolean handleValid;
        private Integer openResult;
        private Integer writeResult;
        private Integer readResult;
        private boolean closeCalled;
        private boolean sessionVerified;
        private boolean vehicleCommunicationVerified;
        private String detail = "";
        private String blocker = "";

        public Builder phase(MelnovoEnginePhase v) { phase = v; return this; }
        public Builder librariesLoaded(boolean v) { librariesLoaded = v; return this; }
        public Builder jniOnCreateDone(boolean v) { jniOnCreateDone = v; return this; }
        public Builder workerRunning(boolean v) { workerRunning = v; return this; }
        public Builder transportRegistered(boolean v) { transportRegistered = v; return this; }
        public Builder menuSeen(boolean v) { menuSeen = v; return this; }
        public Builder lastMenuPointer(long v) { lastMenuPointer = v; return this; }
        public Builder serviceHandle(long v) { serviceHandle = v; return this; }
        public Builder handleValid(boolean v) { handleValid = v; return this; }
        public Builder openResult(Integer v) { openResult = v; return this; }
        public Builder writeResult(Integer v) { writeResult = v; return this; }
        public Builder readResult(Integer v) { readResult = v; return this; }
        public Builder closeCalled(boolean v) { closeCalled = v; return this; }
        public Builder sessionVerified(boolean v) { sessionVerified = v; return this; }
        public Builder vehicleCommunicationVerified(boolean v) { vehicleCommunicationVerified = v; return this; }
        public Builder detail(String v) { detail = v; return this; }
        public Builder blocker(String v) { blocker = v; return this; }

        public MelnovoEngineState build() { return new MelnovoEngineState(this); }
    }
}
