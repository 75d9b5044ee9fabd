/*
 * Static native queries over a menu pointer: callers take the item count, then ask by index, and
 * read the returned LcString pointers with LcString.getLocalized.
 */
package com.melnovo;

/** Read access to a native menu handed over by the engine (menuPtr). */
public final class MenuView {

    private MenuView() {}

    public static native int jniGetItemCount(long menuPtr);

    public static native boolean jniIsAutoSelectSingleItem(long menuPtr);

    /** Returns a native LcString pointer; read it with LcString.getLocalized. */
    public static native long jniGetItemLcText(long menuPtr, int index);

    public static native int jniGetItemIconId(long menuPtr, int index);

    public static native long jniGetLcTitle(long menuPtr);
}
