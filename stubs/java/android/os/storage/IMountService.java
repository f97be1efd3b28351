package android.os.storage;

import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the system mount service of older Android releases, which Android 15 no longer
 * has. It is on the test class path only. It keeps each volume's state and logs what it did.
 */
public interface IMountService {
    int mountVolume(String mountPoint);

    void unmountVolume(String mountPoint, boolean force, boolean removeEncryptedDevices);

    String[] getVolumeList();

    abstract class Stub {
        private static final IMountService service = new IMountService() {
            private final Map<String, String> volumeStates = new TreeMap<>();

            @Override
            public int mountVolume(String mountPoint) {
                volumeStates.put(mountPoint, "mounted");
                Log.i("IMountService", "Volume mounted: " + mountPoint);
                return 0;
            }

            @Override
            public void unmountVolume(String mountPoint, boolean force, boolean removeEncryptedDevices) {
                volumeStates.put(mountPoint, "unmounted");
                Log.i("IMountService", "Volume unmounted: " + mountPoint + (force ? " (forced)" : ""));
            }

            @Override
            public String[] getVolumeList() {
                return volumeStates.keySet().toArray(new String[0]);
            }
        };

        /** Every binder of the "mount" service leads to the one service of this device. */
        public static IMountService asInterface(IBinder binder) {
            // Any non-null binder gives the same in-process object here, unlike Android, whose
            // Stub.asInterface wraps the given binder in a proxy unless it holds a local
            // interface.
            return binder == null ? null : service;
        }
    }
}
