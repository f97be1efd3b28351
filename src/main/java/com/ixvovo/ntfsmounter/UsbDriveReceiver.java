/*
 * Turns storage broadcasts into MountService requests. A broadcast saying the file system was not
 * recognized or could not be mounted asks for a mount. An eject under usbStorage asks to unmount
 * the other drives. The path of the intent data travels along as the mount point.
 */
package com.ixvovo.ntfsmounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

// Receives MEDIA_NOFS, MEDIA_UNMOUNTABLE and MEDIA_EJECT events and starts mounting or unmounting
public class UsbDriveReceiver extends BroadcastReceiver {

    private void sendMountRequest(Context context, Boolean mount, Uri mountPoint) {
        Intent mountingIntent = new Intent(context, MountService.class);
        mountingIntent.putExtra("mount", mount);
        // Only the path part of the Uri goes into the extras; MountService reads the mount and
        // mountPoint keys.
        mountingIntent.putExtra("mountPoint", mountPoint.getPath());
        context.startService(mountingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        if (DebugFlags.logReceiver) {
            Log.i("NtfsMounter:UsbDriveReceiver", "Action received: " + action);
            Log.i("NtfsMounter:UsbDriveReceiver", "Action data: " + data);
        }

        // The no-filesystem and unmountable actions both lead to the same mount request.
        if (action.equals(Intent.ACTION_MEDIA_NOFS) || action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
            if (DebugFlags.logReceiver)
                Log.i("NtfsMounter:UsbDriveReceiver", "Partition FS not recognized or cannot be mounted. Trying to mount.");
            sendMountRequest(context, true, data);
        }

        // Ejects with no data, or for paths outside usbStorage, are ignored; the ejected path
        // becomes the volume that unmountOthers skips.
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            if (data != null && data.getPath().contains("usbStorage")) {
                if (DebugFlags.logReceiver)
                    Log.i("NtfsMounter:UsbDriveReceiver", "Unmounting partitions");
                sendMountRequest(context, false, data);
            }
        }
    }
}
