/*
 * Constant switches that turn logging on or off for each component; shell command logging is off
 * and the rest are on.
 */
package com.ixvovo.ntfsmounter;

public class DebugFlags {
    public final static Boolean logInstaller = true;
    public final static Boolean logReceiver = true;
    public final static Boolean logShell = false;
    public final static Boolean logMounter = true;
    public final static Boolean logPartitions = true;
}
