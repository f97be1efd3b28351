/*
 * Directory-listing filter that keeps only names starting with mmcblk1, which is the SD card
 * device and its partitions under /dev/block.
 */
package com.ixvovo.ntfsmounter;

import java.io.File;
import java.io.FilenameFilter;

class MmcFilter implements FilenameFilter {
    final PartitionManager manager;

    MmcFilter(PartitionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("mmcblk1");
    }
}
