/*
 * Checks that launching the app installs its bundled binaries into /system/bin, taken byte for
 * byte from the matching .png assets and made mode 755. An existing file there is kept, and
 * nothing is installed when free space is too low (400 blocks) or when the build fingerprint is an
 * emulator's.
 */
package com.ixvovo.ntfsmounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Each binary is shipped in src/main/assets under its name plus ".png".
     */
    private static final String[] BINARIES = {"ntfs-3g", "parted"};

    @Before
    public void emptyDevice() throws Exception {
        Device.run("plug", "--empty");
    }

    @Test
    public void launchInstallsTheBundledBinaries() throws Exception {
        DeviceStart.setFreeSpace(1000);
        DeviceStart.launch();

        for (String binary : BINARIES) {
            Path installed = Paths.get("/system/bin", binary);
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", binary + ".png")), Files.readAllBytes(installed));
            assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed)));
        }
    }

    @Test
    public void installedBinaryIsKept() throws Exception {
        DeviceStart.setFreeSpace(1000);
        // A file already present must survive the launch unchanged, not be overwritten by the
        // bundled copy.
        Files.write(Paths.get("/system/bin/ntfs-3g"), "newer build".getBytes());
        DeviceStart.launch();

        assertEquals("newer build", new String(Files.readAllBytes(Paths.get("/system/bin/ntfs-3g"))));
    }

    @Test
    public void tooLittleFreeSpaceInstallsNothing() throws Exception {
        // 400 blocks of 4096 bytes, about 1.6 MB, must be too little, while 1000 blocks, about 4.1
        // MB, is enough in the other tests.
        DeviceStart.setFreeSpace(400);
        DeviceStart.launch();

        for (String binary : BINARIES) assertFalse(new File("/system/bin", binary).exists());
    }

    @Test
    public void emulatorSkipsInstalling() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:15/AP3A/1:userdebug/test-keys");
        DeviceStart.setFreeSpace(1000);
        DeviceStart.launch();

        for (String binary : BINARIES) assertFalse(new File("/system/bin", binary).exists());
    }
}
