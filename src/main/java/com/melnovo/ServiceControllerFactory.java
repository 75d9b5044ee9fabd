/*
 * Wraps a ServiceInfo in a controller when its native service ID is one of the four named
 * ServiceInfo constants, and otherwise returns null. The controller keeps both the ServiceInfo and
 * the ID as read at creation.
 */
package com.melnovo;

/** Creates a service controller for supported service IDs (live data, DTC, table, test). */
public final class ServiceControllerFactory {

    private ServiceControllerFactory() {}

    public interface ServiceController {
        ServiceInfo serviceInfo();

        int serviceId();
    }

    /**
     * Returns null for a null info, a zero handle, a getServiceId call that throws, or an
     * unsupported ID. For example, 6 gives a controller and 3 gives null.
     */
    public static ServiceController create(ServiceInfo info) {
        if (info == null || !info.isValidPointer()) {
            return null;
        }

        int id;
        try {
            id = info.getServiceId();
        } catch (Throwable ignored) {
            return null;
        }

        switch (id) {
            case ServiceInfo.SERVICE_LIVE:
            case ServiceInfo.SERVICE_DTC:
            case ServiceInfo.SERVICE_TABLE:
            case ServiceInfo.SERVICE_TEST:
                return new DefaultServiceController(info, id);
            default:
                return null;
        }
    }

    /**
     * serviceId is the value read once in create and is not queried again from native code.
     */
    private static final class DefaultServiceController implements ServiceController {
        private final ServiceInfo info;
        private final int serviceId;

        DefaultServiceController(ServiceInfo info, int serviceId) {
            this.info = info;
            this.serviceId = serviceId;
        }

        @Override
        public ServiceInfo serviceInfo() {
            return info;
        }

        @Override
        public int serviceId() {
            return serviceId;
        }
    }
}
