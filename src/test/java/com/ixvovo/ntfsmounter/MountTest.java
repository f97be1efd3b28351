/*
 * Checks how drives get mounted and scanned. A NOFS or UNMOUNTABLE broadcast mounts every
 * partition of the drive at the next UsbDrive letters, NTFS through ntfs-3g as fuseblk and FAT as
 * vfat. PartitionManager.scan is expected to leave out drives that already have a mounted
 * partition and partitions whose file-system column holds only a flag. The shell must read long
 * output on both streams without stalling.
 */
package com.ixvovo.ntfsmounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MountTest {

    @Before
    public void emptyDevice() throws Exception {
        Device.run("plug", "--empty");
        DeviceStart.setFreeSpace(1000);
    }

    /**
     * Runs one scan and lists each found volume's device path in the order the scan returns them.
     */
    private static List<String> scannedDevices() {
        PartitionManager manager = new PartitionManager();
        manager.scan();

        List<String> devices = new ArrayList<>();
        for (Volume volume : manager.volumes) devices.add(volume.device);
        return devices;
    }

    @Test
    public void unmountableDriveGetsEachPartitionMounted() throws Exception {
        Device.run("plug", "sdb", "ntfs", "fat");
        // The broadcast names only sdb1, yet both partitions are expected mounted, A for the first
        // and B for the second, each reported to the mount service.
        DeviceStart.deliver(Intent.ACTION_MEDIA_NOFS, "usbStorage/sdb1");

        String table = Device.mountTable();
        assertTrue(table, table.contains("/dev/block/sdb1 " + Device.usbDrive("A") + " fuseblk\n"));
        assertTrue(table, table.contains("/dev/block/sdb2 " + Device.usbDrive("B") + " vfat\n"));
        String reported = Device.systemMountServiceLog();
        assertTrue(reported, reported.contains("Volume mounted: " + Device.usbDrive("A") + "\n"));
        assertTrue(reported, reported.contains("Volume mounted: " + Device.usbDrive("B") + "\n"));
    }

    @Test
    public void drivesMountWhenTheSystemMountServiceIsUnavailable() throws Exception {
        // With the system mount service absent, mounting must still succeed; only the reports are
        // lost.
        ShadowServiceManager.setServiceAvailability("mount", false);
        Device.run("plug", "sdb", "ntfs", "fat");
        DeviceStart.deliver(Intent.ACTION_MEDIA_NOFS, "usbStorage/sdb1");

        assertEquals(2, Device.mountTable().split("\n").length);
    }

    /**
     * The timeout turns a stall into a failure: "a long error line" plus newline is 18 bytes, so
     * 5000 lines are 90000 bytes on each stream, more than a 64 KiB pipe holds, and reading one
     * stream to its end before the other would block.
     */
    @Test(timeout = 20000)
    public void shellOutputLongerThanThePipeHoldsIsReadWhole() {
        CommandResult result = RootShell.runCommands(new String[]{
                "yes 'a long error line' | head -5000 >&2", "yes 'a long listing line' | head -5000"});

        assertEquals(5000, result.output.split("\n").length);
        // Output comes back as one string and errors as a list with one entry per line.
        assertEquals(5000, result.errors.size());
    }

    @Test
    public void partitionWithoutFileSystemFailsAndTheOthersMount() throws Exception {
        Device.run("plug", "sdb", "none", "ntfs");
        DeviceStart.deliver(Intent.ACTION_MEDIA_UNMOUNTABLE, "usbStorage/sdb1");

        // sdb1 has no file system and fails, but the letter order is kept: sdb2 still gets B, and
        // no folder is left behind for A.
        assertEquals("/dev/block/sdb2 " + Device.usbDrive("B") + " fuseblk\n", Device.mountTable());
        assertFalse(Device.usbDrive("A").exists());
    }

    @Test
    public void sdCardMountsAtExternalSdWithTheSecureBind() throws Exception {
        Device.run("plug", "mmcblk1", "fat");
        DeviceStart.deliver(Intent.ACTION_MEDIA_NOFS, "external_sd");

        String sdCard = new File(Environment.getExternalStorageDirectory(), "external_sd").getAbsolutePath();
        // An SD card partition is named with a "p" before its number, mounts at external_sd
        // instead of a UsbDrive letter, and gets its .android_secure folder bound onto
        // /mnt/secure/asec.
        assertEquals("/dev/block/mmcblk1p1 " + sdCard + " vfat\n" + sdCard + "/.android_secure /mnt/secure/asec bind\n", Device.mountTable());
    }

    @Test
    public void partitionsOfADriveInDfAreLeftAlone() throws Exception {
        Device.run("plug", "sdb", "ntfs");
        Device.run("ntfs-3g", "/dev/block/sdb1", "/mnt/secure");
        Device.run("plug", "sdc", "ntfs");

        // Because sdb1 is already mounted at /mnt/secure, the whole sdb drive is skipped and only
        // sdc1 is scanned.
        assertEquals(List.of("/dev/block/sdc1"), scannedDevices());
    }

    @Test
    public void driveLettersGoOnAfterTheLastUsbDriveFolder() throws Exception {
        assertTrue(Device.usbDrive("A").mkdirs() && Device.usbDrive("C").mkdirs());
        Device.run("plug", "sdb", "ntfs");

        PartitionManager manager = new PartitionManager();
        manager.scan();
        // Folders A and C exist, so the new drive gets D, the letter after the last folder, rather
        // than filling the gap at B.
        assertEquals(Device.usbDrive("D").getAbsolutePath(), manager.volumes.get(0).mountPoint);
    }

    @Test
    public void lbaPartitionLinesAreSkipped() throws Exception {
        Device.run("plug", "sdb", "ntfs", "none");
        // an unformatted FAT32 (LBA) partition: parted prints its lba flag in the file system column
        Device.run("sh", "-c", "parted -s /dev/block/sdb rm 2 mkpart primary fat32 17MiB 33MiB 2>&1 | grep -v udevadm; true");

        // Partition 2 now shows only the lba flag where a file system would be, so only sdb1 is
        // expected.
        assertEquals(List.of("/dev/block/sdb1"), scannedDevices());
    }

    @Test
    public void partitionMissingFromDevBlockFallsBackToTheDisk() throws Exception {
        Device.run("plug", "sdb", "ntfs");
        assertTrue(new File("/dev/block/sdb1").delete());

        // With sdb1's device node gone, the scan lists the whole disk's node instead.
        assertEquals(List.of("/dev/block/sdb"), scannedDevices());
    }
}
