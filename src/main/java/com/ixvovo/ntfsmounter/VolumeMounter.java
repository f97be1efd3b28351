/*
 * Carries out one mount or unmount request. Mounting installs the binaries, scans partitions and
 * runs one root shell per volume, using ntfs-3g for NTFS and mount for other types. It retries
 * once after preparing fuse, then tells the system mount service. Unmounting force-unmounts each
 * UsbDrive folder except the one from the eject event. The installer and partition manager are
 * built per instance, so each request starts from a fresh scan.
 */
package com.ixvovo.ntfsmounter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class VolumeMounter {
    private final NtfsInstaller installer;
    private final PartitionManager partitions;

    public VolumeMounter(Context context){
        installer = new NtfsInstaller(context);
        partitions = new PartitionManager();
    }

    /**
     * Returns true only when at least one non-SD volume mounted; a failed install returns false
     * before any scan.
     */
    private Boolean mountAll() {
        Boolean mounted = false;

        if (!installer.installAll()) {
            return false;
        }

        partitions.scan(); //Get partitions from volume sections

        if (DebugFlags.logMounter && partitions.volumes.size() == 0) {
            Log.i("NtfsMounter:NtfsMounter", "For some reason there is nothing to mount");
        }

        // Each volume is handled on its own, so one failure moves on to the next volume.
        for (int i = 0; i < partitions.volumes.size(); i++) {
            Volume volume = partitions.volumes.get(i);

            volume.prepareMountPoint();
            List<String> commands = new ArrayList<String>();

            if (volume.isNtfs()) {
                // Example: /dev/block/sda1 with mount point .../UsbDriveA gives "ntfs-3g
                // /dev/block/sda1 .../UsbDriveA"; a vfat volume gets mount -t vfat -o
                // rw,noatime,nodiratime with the same pair.
                commands.add("ntfs-3g " + volume.device + " " + volume.mountPoint);
            } else {
                commands.add("mount -t " + volume.fsType + " -o rw,noatime,nodiratime " + volume.device + " " + volume.mountPoint);
            }

            if (volume.isOnSdCard()) {
                // Bind the secure dir of the sd card to /mnt/secure/asec
                File secureDir = new File(volume.mountPoint + "/.android_secure/");
                if (!secureDir.exists()){
                    secureDir.mkdirs();
                }

                // Runs in the same shell after the card mount, so a failure of either command
                // counts against this volume.
                commands.add("mount -o bind " + volume.mountPoint + "/.android_secure  /mnt/secure/asec");
            }

            if (DebugFlags.logMounter)
                Log.i("NtfsMounter:NtfsMounter", "Mounting " + volume.fsType + " volume: " + volume.device + " to: " + volume.mountPoint);

            CommandResult commandResult = RootShell.runCommands(commands.toArray(new String[commands.size()]));
            if (commandResult.failed) {
                Log.e("NtfsMounter:NtfsMounter", "1. Can't mount volume: " + volume.device + " to: " + volume.mountPoint);

                // The retry happens whenever prepareFuse returns true, which includes the cases
                // where fuse was already loaded or no module file exists; the same commands then
                // run again.
                if (installer.prepareFuse()) {
                    if (DebugFlags.logMounter)
                        Log.i("NtfsMounter:NtfsMounter", "Another try to mount volume: " + volume.device + " to: " + volume.mountPoint);

                    commandResult = RootShell.runCommands(commands.toArray(new String[commands.size()]));
                }

                if (commandResult.failed) {
                    Log.e("NtfsMounter:NtfsMounter", "2. Can't mount volume: " + volume.device + " to: " + volume.mountPoint);

                    File deleteDir = new File(volume.mountPoint + "/");
                    // Don't delete mount-point in case it's on a sd-card or can contain broken files on it.
                    if (!volume.isOnSdCard() && deleteDir.exists() && deleteDir.list().length == 0) {
                        deleteDir.delete();
                    }

                    // Another partition on the same drive can be mounted successfully
                    continue;
                }
            }

            // Let the system mount service know about the mounted volume
            if (!commandResult.failed) {
                // The return code from mountVolume is ignored.
                SystemMountService.getInstance().mountVolume(volume.mountPoint);
            }

            // Ignore SdCard mount state
            if (!commandResult.failed && !volume.isOnSdCard()) {
                mounted = true;
            }
        }

        return mounted;
    }

    /**
     * Returns false if any umount fails, but still goes through the remaining drives.
     */
    private Boolean unmountOthers(String exceptVolume) {
        Boolean returnValue = true;
        String[] usbDrives = partitions.listUsbDrives();

        if (usbDrives == null || usbDrives.length == 0){
            return returnValue;
        }

        for (String usbDrive : usbDrives) {
            File usbDriveDir = new File(Environment.getExternalStorageDirectory(), "usbStorage/" + usbDrive + "/");
            String mountPoint = usbDriveDir.getAbsolutePath();

            // The volume from the eject event is left to the system to unmount
            if (mountPoint.toLowerCase().trim().equals(exceptVolume.toLowerCase().trim())) {
                if (DebugFlags.logMounter)
                    Log.i("NtfsMounter:NtfsMounter", "Do not unmount volume: " + mountPoint + ". It should be unmounted by system");

                continue;
            }

            String unMountCommand = "umount -f " + mountPoint;

            if (DebugFlags.logMounter)
                Log.i("NtfsMounter:NtfsMounter", "UnMounting volume: " + mountPoint);

            // Folders that no longer exist skip umount but are still reported to the system
            // service as unmounted.
            if (usbDriveDir.exists()) {
                CommandResult commandResult = RootShell.runCommand(unMountCommand);

                // Runs before the failure check, so a folder that umount left empty is removed
                // even when umount reported an error.
                if (!mountPoint.contains("external_sd") && usbDriveDir.list().length == 0) {
                    usbDriveDir.delete();
                }

                if (commandResult.failed) {
                    returnValue = false;
                    continue;
                }
            }

            // Let the system mount service know about the unmounted volume
            SystemMountService.getInstance().unmountVolume(mountPoint, true, false);
        }

        return returnValue;
    }

    /**
     * lastFailedVolume is used only on the unmount path, where it names the ejected volume.
     */
    public Boolean mountOrUnmount(Boolean isMount, String lastFailedVolume){
        if (isMount) {
            return mountAll();
        }

        return unmountOthers(lastFailedVolume);
    }
}
