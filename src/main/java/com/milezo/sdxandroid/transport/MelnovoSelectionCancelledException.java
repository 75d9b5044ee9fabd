package com.milezo.sdxandroid.transport;

/**
 * Thrown by awaitMelnovoService when no snapshot arrives and the menu was cancelled.
 */
public final class MelnovoSelectionCancelledException extends Exception {
    public MelnovoSelectionCancelledException() { super("Melnovo selection canceled"); }
}
