/*
 * Directory-listing filter that keeps names starting with sd, which picks generic block devices
 * such as sda or sdb1.
 */
package com.ixvovo.ntfsmounter;

import java.io.File;
import java.io.FilenameFilter;

class SdFilter implements FilenameFilter {
    final PartitionManager manager;

    SdFilter(PartitionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("sd");
    }
}
