/*
 * Runs on the IntentService worker thread, reads the mount flag and mount point from the intent
 * extras, and hands them to VolumeMounter.mountOrUnmount.
 */
package com.ixvovo.ntfsmounter;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

// Background worker that mounts or unmounts usb drive partitions via superuser
public class MountService extends IntentService {

    public MountService() {
        super("MountService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no extras at all, the request mounts with an empty mount point; when extras exist
        // but lack the mount key, getBoolean gives false.
        Boolean isMount = true;
        String mountPoint = "";
        Bundle extras = intent.getExtras();

        if (extras != null) {
            isMount = extras.getBoolean("mount");
            mountPoint = extras.getString("mountPoint", "");
        }

        new VolumeMounter(getApplicationContext()).mountOrUnmount(isMount, mountPoint);
    }
}
