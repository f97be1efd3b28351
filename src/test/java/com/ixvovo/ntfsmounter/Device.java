/*
 * Gives the tests one view of the device the app works on: run executes a device command and fails
 * the test if it exits with a nonzero status, mountTable reads the current mounts, usbDrive names
 * a drive folder under external storage, and systemMountServiceLog gathers what the system mount
 * service reported.
 */
package com.ixvovo.ntfsmounter;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The stand-in device as the tests see it: its commands in stubs/ (first on PATH), its mount table and logs. */
final class Device {
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The command's output is the assertion message, so a failing command shows what it
        // printed; reading all output before waitFor keeps a full pipe from stalling the process.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    static String mountTable() throws Exception {
        return new String(Files.readAllBytes(Paths.get("/var/lib/stand-in-device/mtab")));
    }

    static File usbDrive(String letter) {
        return new File(Environment.getExternalStorageDirectory(), "usbStorage/UsbDrive" + letter);
    }

    static String systemMountServiceLog() {
        StringBuilder log = new StringBuilder();
        // Robolectric's ShadowLog keeps entries per tag, so this holds only the mount service's
        // reports, one message per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMountService")) log.append(item.msg).append('\n');
        return log.toString();
    }
}
