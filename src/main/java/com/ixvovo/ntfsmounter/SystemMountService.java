/*
 * Reaches the hidden system mount service through reflection. The constructor looks up
 * ServiceManager.getService, IMountService.Stub.asInterface and the service's mount methods once.
 * Each later call fetches a fresh service proxy and then invokes one method. A failed lookup in
 * the constructor is logged and leaves that Method and every later one null, so the matching calls
 * fail inside invokeReflective and give null instead of throwing. One shared instance is created
 * when the class loads.
 */
package com.ixvovo.ntfsmounter;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

public class SystemMountService {

    private static SystemMountService instance = new SystemMountService();

    private Method getServiceMethod;
    private Method asInterfaceMethod;
    private Method unmountVolumeMethod;
    private Method mountVolumeMethod;
    private Method getVolumeListMethod;

    public static SystemMountService getInstance() {
        return instance;
    }

    private SystemMountService() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            getServiceMethod = serviceManagerClass.getMethod("getService", String.class);

            Class<?> stubClass = Class.forName("android.os.storage.IMountService$Stub");
            asInterfaceMethod = stubClass.getMethod("asInterface", IBinder.class);

            Class<?> mountServiceClass = Class.forName("android.os.storage.IMountService");
            mountVolumeMethod = mountServiceClass.getMethod("mountVolume", String.class);
            unmountVolumeMethod = mountServiceClass.getMethod("unmountVolume", String.class, boolean.class, boolean.class);
            getVolumeListMethod = mountServiceClass.getMethod("getVolumeList");
        } catch (Exception e) {
            Log.e("NtfsMounter:SystemMountService", "Can't initialize: " + e.getMessage());
        }
    }

    /**
     * Static methods are called with a null receiver. Any exception, including one from a null
     * method or a null receiver on an instance method, is logged and turned into a null result.
     */
    private static Object invokeReflective(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (Exception e) {
            Log.e("NtfsMounter:SystemMountService", "Can't invoke: " + (method == null ? null : method.getName()) + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the binder registered under the name mount and wraps it as the service interface;
     * gives null when either step fails.
     */
    private Object getMountService() {
        Object serviceBinder = invokeReflective(getServiceMethod, null, "mount");

        if (serviceBinder != null) {
            return invokeReflective(asInterfaceMethod, null, serviceBinder);
        }

        Log.e("NtfsMounter:SystemMountService", "Can't get mount service");
        return null;
    }

    /**
     * Gives -1 when the call fails or the service is unavailable.
     */
    public int mountVolume(String mountPoint) {
        Object result = invokeReflective(mountVolumeMethod, getMountService(), mountPoint);
        // The boxed Integer returned by the service is unboxed; when getMountService gave null,
        // the invoke fails and the result is -1.
        return result == null ? -1 : (Integer) result;
    }

    public void unmountVolume(String mountPoint, boolean force, boolean removeEncryptedDevices) {
        // The outcome is only logged, never returned; force and removeEncryptedDevices are passed
        // through unchanged.
        invokeReflective(unmountVolumeMethod, getMountService(), mountPoint, force, removeEncryptedDevices);
    }
}
