/*
 * Describes one partition to mount: its lowercased device path, the file system name to pass to
 * mount, and the folder it will be mounted on, all fixed at construction. SD card devices go to
 * external_sd, and the others go to usbStorage/UsbDrive plus the drive letter under external
 * storage. prepareMountPoint creates those folders before mounting.
 */
package com.ixvovo.ntfsmounter;

import android.os.Environment;

import java.io.File;

public class Volume {
    public final String device;
    public final String fsType;
    public final String mountPoint;

    public Volume(String device, String fsType, String driveLetter) {
        this.device = device.toLowerCase();

        // All FAT variants are mounted as vfat; exFAT is a file system of its own
        fsType = fsType.toLowerCase();
        // For example, fat32 and fat16 become vfat, while exfat and ntfs are kept as given after
        // trimming.
        if (fsType.contains("fat") && !fsType.contains("exfat")){
            this.fsType = "vfat";
        } else {
            this.fsType = fsType.trim().toLowerCase();
        }

        // mountPointFor reads device through isOnSdCard, so device must be assigned before this
        // call.
        this.mountPoint = mountPointFor(driveLetter);
    }

    private String mountPointFor(String driveLetter){
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // extra check to be sure that sdcard partitions not mount as usual drive
        if (this.isOnSdCard()) {
            return rootPath + "/external_sd";
        }

        return rootPath + "/usbStorage/UsbDrive" + driveLetter;
    }

    public Boolean isNtfs() {
        return fsType.contains("ntfs");
    }

    public Boolean isOnSdCard(){
        return device.contains("mmcblk");
    }

    public void prepareMountPoint() {
        if (!isOnSdCard()) {
            File usbStorageDirectory = new File(Environment.getExternalStorageDirectory(), "usbStorage/");
            usbStorageDirectory.mkdirs();
            // The usbStorage folder is opened to all users with chmod 777 through the root shell.
            RootShell.runCommand("chmod 777 " + usbStorageDirectory.getAbsolutePath());
        }

        File mountPointDir = new File(mountPoint + "/");
        if (!mountPointDir.exists()) {
            mountPointDir.mkdirs();
        }
    }
}
