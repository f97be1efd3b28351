/*
 * Shows the main layout and, on creation, probes root access by running id through RootShell; the
 * ntfs-3g and parted binaries are installed only when that probe succeeds.
 */
package com.ixvovo.ntfsmounter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MounterActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Install all necessary binaries on start-up
        if (RootShell.runCommand("id").failed) {
            Log.e("NtfsMounter:MounterActivity", "Can't get root access");
        } else {
            new NtfsInstaller(this).installAll();
        }
    }
}
