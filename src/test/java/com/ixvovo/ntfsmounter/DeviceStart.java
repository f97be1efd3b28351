/*
 * Plays the phone's part for the tests: launch resolves the launcher activity from the manifest
 * and runs it through setup, deliver resolves manifest receivers for an intent and calls each
 * one's onReceive directly, and runStartedServices then drains Robolectric's queue of started
 * services. Everything runs on the test thread, so the effects on the device are visible as soon
 * as deliver returns.
 */
package com.ixvovo.ntfsmounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The start: runs the app under Robolectric, doing what the phone would and no more. It prints
 * the app's log, sets the free space on /system/bin, launches the launcher activity that the
 * manifest names, then delivers each broadcast of the "broadcasts" property, such as
 * "MEDIA_NOFS:usbStorage/sdb1 MEDIA_EJECT:usbStorage/UsbDriveA" (action, then a path under the
 * external storage), and runs each service that the app started. mvn test leaves it out; the
 * tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        // Sends the app's log to standard output so a run shows what the app did.
        ShadowLog.stream = System.out;
        setFreeSpace(1000);
        launch();

        // An unset or blank property splits into a single empty string, which the next line skips.
        for (String broadcast : System.getProperty("broadcasts", "").trim().split("\\s+")) {
            if (broadcast.isEmpty()) continue;

            // With a limit of 2, only the first colon separates the action from the path;
            // "MEDIA_EJECT:usbStorage/UsbDriveA" gives android.intent.action.MEDIA_EJECT and
            // usbStorage/UsbDriveA, and an entry with no colon gets the path "", meaning the
            // external storage directory itself.
            String[] actionAndPath = broadcast.split(":", 2);
            deliver("android.intent.action." + actionAndPath[0], actionAndPath.length > 1 ? actionAndPath[1] : "");
        }
    }

    /** The device's free blocks of 4096 bytes on /system/bin. */
    static void setFreeSpace(int freeBlocks) {
        // 100000 total blocks; free and available are both set to freeBlocks, so 1000 gives about
        // 4.1 MB and 400 about 1.6 MB.
        ShadowStatFs.registerStats("/system/bin", 100000, freeBlocks, freeBlocks);
    }

    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If the manifest names no launcher activity, this is null and the next line throws.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);

        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    /**
     * Hands the broadcast to each receiver whose manifest filter takes it (Robolectric's
     * sendBroadcast ignores the filter's data scheme), then runs the services it started.
     */
    static void deliver(String action, String path) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A file URI under external storage, the same form a real media broadcast carries.
        Intent intent = new Intent(action, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), path)));
        System.out.println("Broadcast: " + intent);

        // A new receiver is built with its no-argument constructor for each delivery, as the
        // system does, so no receiver state survives between broadcasts.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }

        runStartedServices();
    }

    /** Runs each started IntentService as its worker thread would. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected in IntentService, so it is made accessible once here;
        // invoking it on a subclass instance still runs that subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);

        Intent started;
        // getNextStartedService removes the intent it returns, so the loop ends when the queue is
        // empty, and services started while one is handled are run too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Only onCreate runs; onStartCommand is never called, so the intent is handled once,
            // here, synchronously rather than on the IntentService worker thread.
            onHandleIntent.invoke(Robolectric.buildService(serviceClass, started).create().get(), started);
        }
    }
}
