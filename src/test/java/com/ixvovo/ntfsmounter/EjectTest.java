/*
 * Checks what ejecting does: an eject broadcast for one USB drive makes the app unmount the drives
 * it mounted itself, remove their folders and report each to the system mount service, while a
 * path outside usbStorage starts no service. It also covers VolumeMounter returning false on a
 * failed unmount and MountService mounting when its intent has no extras.
 */
package com.ixvovo.ntfsmounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EjectTest {

    @Before
    public void emptyDevice() throws Exception {
        // Each test starts with no drives plugged in, so mounts from one test never show up in the
        // next.
        Device.run("plug", "--empty");
        DeviceStart.setFreeSpace(1000);
    }

    @Test
    public void ejectUnmountsTheOtherDrives() throws Exception {
        Device.run("plug", "sdb", "ntfs");
        Device.run("plug", "sdc", "fat");
        DeviceStart.deliver(Intent.ACTION_MEDIA_NOFS, "usbStorage/sdb1");
        // A single NOFS broadcast mounts both drives, the NTFS one and the FAT one, giving two
        // lines.
        assertEquals(2, Device.mountTable().split("\n").length);

        DeviceStart.deliver(Intent.ACTION_MEDIA_EJECT, "usbStorage/UsbDriveA");

        String table = Device.mountTable();
        // Only UsbDriveA's line remains: the ejected drive's own mount is left in place, and only
        // the other drive, B, is unmounted, has its folder removed and is reported.
        assertEquals(table, 1, table.split("\n").length);
        assertTrue(table, table.contains(" " + Device.usbDrive("A") + " "));
        assertTrue(Device.usbDrive("A").exists());
        assertFalse(Device.usbDrive("B").exists());
        String reported = Device.systemMountServiceLog();
        assertTrue(reported, reported.contains("Volume unmounted: " + Device.usbDrive("B")));
        assertFalse(reported, reported.contains("Volume unmounted: " + Device.usbDrive("A")));
    }

    @Test
    public void ejectOutsideUsbStorageStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Uri sdCard = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "external_sd"));
        // The receiver is called directly, without deliver, so the started-service queue stays as
        // the receiver left it.
        new UsbDriveReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_EJECT, sdCard));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedUmountGivesFalseAndTheRestAreUnmounted() throws Exception {
        assertTrue(Device.usbDrive("A").mkdirs() && Device.usbDrive("B").mkdirs());
        Device.run("plug", "sdb", "ntfs");
        Device.run("ntfs-3g", "/dev/block/sdb1", Device.usbDrive("B").getAbsolutePath());

        // The expected outcome is false together with an empty table and a report for UsbDriveB,
        // so the other mount is still taken down even though the call as a whole fails.
        assertFalse(new VolumeMounter(RuntimeEnvironment.getApplication()).mountOrUnmount(false, "/mnt/elsewhere"));
        assertEquals("", Device.mountTable());
        assertTrue(Device.systemMountServiceLog().contains("Volume unmounted: " + Device.usbDrive("B")));
    }

    @Test
    public void serviceIntentWithoutExtrasMounts() throws Exception {
        Device.run("plug", "sdb", "ntfs");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MountService.class);
        // onHandleIntent is reachable because the test shares MountService's package; the expected
        // result is that the first NTFS partition is mounted at UsbDriveA as fuseblk.
        Robolectric.buildService(MountService.class, intent).create().get().onHandleIntent(intent);

        assertEquals("/dev/block/sdb1 " + Device.usbDrive("A") + " fuseblk\n", Device.mountTable());
    }
}
