package com.milezo.melnovo.transport;

public final class MelnovoUsbNdisInfo {
    private MelnovoUsbNdisInfo() {}
    public static final int VENDOR_ID = 0x20A2;
    /**
     * These are the same product ids that the USB host transport matches.
     */
    public static final int[] PRODUCT_IDS = new int[]{0x0001, 0x0002};

    public static String shortText() {
        return "Melnovo USB-NDIS detected by VID_20A2 PID_0001/PID_0002. Android cannot load smndis.sys; use Android USB Ethernet/network route.";
    }
}
