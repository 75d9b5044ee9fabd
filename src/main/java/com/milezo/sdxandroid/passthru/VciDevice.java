/*
 * Immutable VCI device description whose constructor turns null strings into "" and a null method
 * into ConnectionMethod.AUTOMATIC, so its fields are never null.
 */
package com.milezo.sdxandroid.passthru;

public final class VciDevice {
    public final String provider;
    public final ConnectionMethod method;
    public final String serial;
    public final String address;
    public final String name;

    public VciDevice(String provider, ConnectionMethod method, String serial, String address, String name) {
        this.provider = provider == null ? "" : provider;
        this.method = method == null ? ConnectionMethod.AUTOMATIC : method;
        this.serial = serial == null ? "" : serial;
        this.address = address == null ? "" : address;
        this.name = name == null ? "" : name;
    }
}
