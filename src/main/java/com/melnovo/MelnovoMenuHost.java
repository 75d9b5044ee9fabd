package com.melnovo;

/** Hosted K-Diagnostics callback used for native menu presentation and dismissal. */
public interface MelnovoMenuHost {
    /**
     * Returning false makes the caller throw, failing the menu request.
     */
    boolean showMelnovoMenu(long menuPtr);

    void dismissMelnovoMenu(long menuPtr);
}
