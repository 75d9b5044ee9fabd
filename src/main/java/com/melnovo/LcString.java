/*
 * Native bridge for localized text: setDefaultLanguage picks the language that getLocalized then
 * uses to read an LcString pointer.
 */
package com.melnovo;

import java.util.Locale;

/** Native localized strings (LcString pointers) and the engine's default language. */
public final class LcString {

    private LcString() {}

    public static native void setDefaultLanguage(Locale locale);

    /** Text of a native LcString pointer in the default language; null for a zero pointer. */
    public static native String getLocalized(long lcString);
}
