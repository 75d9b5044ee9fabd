/*
 * Wraps a native service handle and forwards each method to a native function, passing the handle
 * as the first argument. The methods cover open, read, write and close, along with name, service
 * ID, action buttons, live data items, DTC tables and items, and table row count. Per-item getters
 * take an index whose range comes from the matching count method. Java code checks neither the
 * handle nor the indexes before a native call. The only validity test here is isValidPointer,
 * which accepts any nonzero handle.
 */
package com.melnovo;

/** JNI wrapper for native service handles. */
public final class ServiceInfo {

    /**
     * ServiceControllerFactory.create compares these values against getServiceId. IDs 3 to 5 have
     * no constant here.
     */
    public static final int SERVICE_LIVE = 0;
    public static final int SERVICE_DTC = 1;
    public static final int SERVICE_TABLE = 2;
    public static final int SERVICE_TEST = 6;

    /**
     * Public and mutable. pointer and isValidPointer read this same field, so a reassignment
     * affects every later call.
     */
    public long handle;

    public ServiceInfo(long handle) {
        this.handle = handle;
    }

    /**
     * open, read and write return the native int result unchanged; its meaning is set by the
     * native side.
     */
    public int open() {
        return jnihdr_open(handle);
    }

    public int read() {
        return jnihdr_read(handle);
    }

    public int write() {
        return jnihdr_write(handle);
    }

    public void close() {
        jnihdr_close(handle);
    }

    public String getName() {
        return jnihdr_getName(handle);
    }

    public int getServiceId() {
        return jnihdr_getServiceId(handle);
    }

    // Service setup (ActionButton)
    public int getActionButtonCount() {
        return jnihdr_getActionButtonCount(handle);
    }

    /**
     * index is expected to lie between 0 and getActionButtonCount() - 1.
     */
    public int getActionButtonId(int index) {
        return jnihdr_getActionButtonId(handle, index);
    }

    // LiveData
    public int getEcuId() {
        return jniLiveData_getEcuId(handle);
    }

    public int getLiveDataItemCount() {
        return jniLiveData_GetItemCount(handle);
    }

    /**
     * The live item getters take an index between 0 and getLiveDataItemCount() - 1.
     */
    public int getLiveItemId(int index) {
        return jniLiveData_GetItem_Id(handle, index);
    }

    public int getLiveItemFlags(int index) {
        return jniLiveData_GetItem_Flags(handle, index);
    }

    public String getLiveItemName(int index) {
        return jniLiveData_GetItem_NameLocalized(handle, index);
    }

    public String getLiveItemUnits(int index) {
        return jniLiveData_GetItem_UnitsLocalized(handle, index);
    }

    public String getLiveItemValueString(int index) {
        return jniLiveData_GetItem_ValueStringLocalized(handle, index);
    }

    /**
     * The numeric form of the item value, as opposed to the localized text returned by
     * getLiveItemValueString.
     */
    public double getLiveItemValueFloat(int index) {
        return jniLiveData_GetItem_ValueFloat(handle, index);
    }

    // DTC
    public int getDtcItemCount() {
        return jniDtc_GetItemCount(handle);
    }

    public int getDtcTableCount() {
        return jniDtc_GetDtcTableCount(handle);
    }

    /**
     * tableIndex is expected to lie between 0 and getDtcTableCount() - 1.
     */
    public String getDtcTableName(int tableIndex) {
        return jniDtc_GetDtcTableName(handle, tableIndex);
    }

    /**
     * The DTC item getters take an index between 0 and getDtcItemCount() - 1. The code is
     * available both as an int and as a string.
     */
    public int getDtcCodeDword(int index) {
        return jniDtc_GetItem_CodeDword(handle, index);
    }

    public String getDtcCodeString(int index) {
        return jniDtc_GetItem_CodeString(handle, index);
    }

    public int getDtcFlags(int index) {
        return jniDtc_GetItem_Flags(handle, index);
    }

    // TABLE data
    public int getTableRowCount() {
        return jniTableData_GetRowCount(handle);
    }

    /** Raw native handle. */
    public long pointer() {
        return handle;
    }

    /**
     * Only 0 counts as invalid; any other value passes.
     */
    public boolean isValidPointer() {
        return handle != 0L;
    }

    /**
     * These natives are instance methods, yet each one receives the handle as an explicit
     * argument.
     */
    private native void jnihdr_close(long ptr);

    private native int jnihdr_getActionButtonCount(long ptr);

    private native int jnihdr_getActionButtonId(long ptr, int index);

    private native int jniDtc_GetDtcTableCount(long ptr);

    private native String jniDtc_GetDtcTableName(long ptr, int tableIndex);

    private native int jniDtc_GetItemCount(long ptr);

    private native int jniDtc_GetItem_CodeDword(long ptr, int index);

    private native String jniDtc_GetItem_CodeString(long ptr, int index);

    private native int jniDtc_GetItem_Flags(long ptr, int index);

    private native int jniLiveData_GetItemCount(long ptr);

    private native int jniLiveData_GetItem_Flags(long ptr, int index);

    private native int jniLiveData_GetItem_Id(long ptr, int index);

    private native String jniLiveData_GetItem_NameLocalized(long ptr, int index);

    private native double jniLiveData_GetItem_ValueFloat(long ptr, int index);

    private native String jniLiveData_GetItem_UnitsLocalized(long ptr, int index);

    private native String jniLiveData_GetItem_ValueStringLocalized(long ptr, int index);

    private native int jniLiveData_getEcuId(long ptr);

    private native int jniTableData_GetRowCount(long ptr);

    private native String jnihdr_getName(long ptr);

    private native int jnihdr_getServiceId(long ptr);

    private native int jnihdr_open(long ptr);

    private native int jnihdr_read(long ptr);

    private native int jnihdr_write(long ptr);
}
