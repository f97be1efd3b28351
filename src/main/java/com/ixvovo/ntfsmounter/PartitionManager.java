/*
 * Finds block devices not yet listed by df, asks parted for each disk's partition table, and turns
 * each usable partition into a Volume with its own drive letter. scan must run before volumes is
 * read. It fills partitionNames, picks the starting letter from existing UsbDrive folders, then
 * parses parted output line by line. volumes is only ever appended to, so a second scan on the
 * same object adds to the earlier entries.
 */
package com.ixvovo.ntfsmounter;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartitionManager {
    /**
     * Public list that VolumeMounter reads after scan; nothing in this class clears it.
     */
    public final ArrayList<Volume> volumes = new ArrayList<Volume>();
    /**
     * Unmounted device paths from the last scan; a parsed partition becomes a Volume only if its
     * name is in this list.
     */
    private List<String> partitionNames;
    /**
     * Letter for the next non-SD volume; it starts at A unless chooseDriveLetter moves it.
     */
    private String driveLetter = "A";

    private Boolean addPartition(String device, String partitionType){
        if (partitionNames.contains(device)){
            // The volume takes the current letter, before any advance.
            Volume volume = new Volume(device, partitionType, driveLetter);
            volumes.add(volume);

            // SdCard can have partition too.
            if (!device.contains("mmcblk1")){
                // SD card volumes are mounted on external_sd by Volume, so they do not use up a
                // letter.
                nextDriveLetter();
            }

            if (DebugFlags.logPartitions) {
                Log.i("NtfsMounter:PartitionManager", "partition: " + volume.device + " fs: " + volume.fsType);
            }

            return true;
        }

        return false;
    }

    /**
     * Returns drive unchanged on every path; its real work is the side effect of adding Volumes.
     * group(1) is the partition number and group(2) is the type column captured by the regex in
     * scan.
     */
    private String parsePartition(String drive, Matcher partitionLine) {
        String partitionNumber = partitionLine.group(1);
        String partitionType = partitionLine.group(2);

        // Skip partitions whose type contains lba or linux
        if (partitionType.contains("lba") || partitionType.contains("linux")) {
            return drive;
        }

        // For a generic drive the partition name is device + partition number, ex.: /dev/block/sda1
        String partitionName = drive + partitionNumber;

        // For SdCard it's naming differently: /dev/block/mmcblk1p3
        if (drive.contains("mmcblk1")) {
            partitionName = drive + "p" + partitionNumber;
        }

        // Example: drive /dev/block/sdb with partition 1 first tries /dev/block/sdb1; if only
        // /dev/block/sdb was found unmounted, the whole device is added with that type.
        if (!addPartition(partitionName, partitionType)){
            // If there is no partition with device name like /dev/block/sdb3
            // we assume that the drive device itself holds it, like /dev/block/sdb
            addPartition(drive, partitionType);
        }

        return drive;
    }

    /**
     * Sorting with the locale Collator puts the highest letter last: for UsbDriveA and UsbDriveC
     * it picks C, and the next letter is D. With no such folders, the letter stays as it is.
     */
    private void chooseDriveLetter(){
        // Continue after the letter of the last existing UsbDrive directory
        String[] usbDrives = listUsbDrives();

        if (usbDrives.length > 0) {
            Arrays.sort(usbDrives, Collator.getInstance() );
            String lastDriveName = usbDrives[usbDrives.length - 1];
            driveLetter = String.valueOf(lastDriveName.charAt(lastDriveName.length() - 1)).toUpperCase();

            nextDriveLetter();
        }
    }

    private void nextDriveLetter(){
        // Advances by one char code, so A becomes B.
        driveLetter = String.valueOf((char)(driveLetter.charAt(0) + 1));
    }

    /**
     * Lists names under /dev/block that begin with sd and keeps those whose full path appears
     * nowhere in the df output. Because this is a substring test, /dev/block/sda counts as mounted
     * when df shows /dev/block/sda1.
     */
    private List<String> findUnmountedDevices(){
        List<String> unMounted = new ArrayList<String>();
        CommandResult runResult = RootShell.runCommand("df");

        for (String storageName : new File("/dev/block/").list(new SdFilter(this))) {
            String deviceName = "/dev/block/" + storageName;

            if (!runResult.output.contains(deviceName)){
                if (DebugFlags.logPartitions) {
                    Log.i("NtfsMounter:PartitionManager", "UnMounted drive found: " + deviceName);
                }

                unMounted.add(deviceName);
            }

        }

        // The SD card is looked for only when df does not mention external_sd.
        if (!runResult.output.contains("external_sd")){
            // With several mmcblk1 devices take the first partition device
            String sdCardDevice = "";
            String[] devices = new File("/dev/block/").list(new MmcFilter(this));
            // A single mmcblk1 entry is taken as is; otherwise the first name in listing order
            // that contains mmcblk1p wins. If none is found, the card is left out.
            if (devices.length != 1){
                for(String device : devices){
                    if (device.contains("mmcblk1p")) {
                        sdCardDevice = "/dev/block/" + device;
                        break;
                    }
                }
            } else {
                sdCardDevice = "/dev/block/" + devices[0];
            }

            if (sdCardDevice != ""){
                unMounted.add(sdCardDevice);

                if (DebugFlags.logPartitions) {
                    Log.i("NtfsMounter:PartitionManager", "UnMounted SD Card found: " + sdCardDevice);
                }
            }
        }

        return unMounted;
    }

    /**
     * Reduces each device path to its disk: for SD names, the seven characters after /dev/block/
     * (mmcblk1); otherwise three, so /dev/block/sdb2 becomes /dev/block/sdb. Duplicates are
     * dropped and first-seen order is kept.
     */
    private ArrayList<String> listDisks(){
        ArrayList<String> disks = new ArrayList<String>();
        String disk;

        for (String device: partitionNames) {
            String partition = device.toLowerCase();

            // SdCard naming convention is different to common usb devices :(
            if (partition.contains("mmcblk1")) {
                disk = "/dev/block/" + partition.substring("/dev/block/".length(), "/dev/block/".length() + "mmcblk1".length());
            }
            else {
                disk = "/dev/block/" + partition.substring("/dev/block/".length(), "/dev/block/".length() + 3);
            }

            if (!disks.contains(disk)) {
                disks.add(disk);
            }
        }

        return disks;
    }

    /**
     * Call order matters: partitionNames must be filled before listDisks and addPartition read it.
     */
    public void scan(){
        partitionNames = findUnmountedDevices();
        chooseDriveLetter();

        for (String disk: listDisks()){
            if (DebugFlags.logPartitions) Log.i("NtfsMounter:PartitionManager", "Reading partitions info for: " + disk);

            // parted runs in script mode and its stdout is split into lines; lines that match
            // neither pattern, such as headers, are skipped.
            for (String partitionInfo: RootShell.runCommand("parted " + disk + " print -s").output.split("\n")) {
                // Number, four columns, then the captured type: " 1  32.3kB  8003MB  8003MB
                // primary  ntfs" gives 1 and ntfs.
                Matcher matcher = Pattern.compile("\\s*(\\d+)\\s+[\\w.]+\\s+[\\w.]+\\s+[\\w.]+\\s+[\\w.]+\\s+([\\w.]+)").matcher(partitionInfo);

                if (matcher.find()) {
                    parsePartition(disk, matcher);
                } else {
                    // Fallback with one column fewer: " 1  0.00B  8003MB  8003MB  fat32" gives 1
                    // and fat32.
                    matcher = Pattern.compile("\\s*(\\d+)\\s+[\\w.]+\\s+[\\w.]+\\s+[\\w.]+\\s+([\\w.]+)").matcher(partitionInfo);

                    if (matcher.find()) {
                        parsePartition(disk, matcher);
                    }
                }
            }
        }
    }

    /**
     * Names of entries in the usbStorage folder under external storage that contain UsbDrive.
     */
    public String[] listUsbDrives() {
        String[] usbArray = new File(Environment.getExternalStorageDirectory(), "usbStorage/").list(new UsbDriveFilter(this));

        // The usbStorage directory may not exist yet
        if (usbArray == null) {
            return new String[]{};
        }

        return usbArray;
    }
}
