/*
 * Directory-listing filter that keeps any name containing UsbDrive anywhere, which matches the
 * mount point folders that Volume names.
 */
package com.ixvovo.ntfsmounter;

import java.io.File;
import java.io.FilenameFilter;

class UsbDriveFilter implements FilenameFilter {
    final PartitionManager manager;

    UsbDriveFilter(PartitionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.contains("UsbDrive");
    }
}
