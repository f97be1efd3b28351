/*
 * Copies the ntfs-3g and parted executables out of the app assets into /system/bin through a root
 * shell, and helps load the fuse kernel module. installAll calls installIfOutdated for each
 * binary, which installs a binary when it is missing. It also reinstalls, uninstalling first, when
 * the file's MD5 matches a known old hash. install extracts the asset into the app's files
 * directory, then in one root shell remounts /system read-write, copies the file over with cat,
 * sets mode 755 and remounts read-only. VolumeMounter calls prepareFuse on its own when a mount
 * fails.
 */
package com.ixvovo.ntfsmounter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

class NtfsInstaller {
    /**
     * Used for the app's files directory, which is the extraction target, and for the asset
     * manager.
     */
    private final Context context;

    public NtfsInstaller(Context context){
        this.context = context;
    }

    /**
     * Installs the binary when it is absent from /system/bin. Otherwise it compares the file's MD5
     * with the old version's MD5 and may reinstall. Returns true when nothing is done.
     */
    private Boolean installIfOutdated(String binary, String oldVersionMd5){
        File existingBinary = new File("/system/bin" + File.separator + binary);

        if (!existingBinary.exists()) {
            if (DebugFlags.logInstaller)
                Log.i("NtfsMounter:NtfsInstaller", binary + " does not exist, trying to install");

            return install(binary, "/system/bin", true, "/system");
        }

        // md5Of gives an empty string when the file can't be read; the check below then treats the
        // binary as current and leaves it alone.
        String currentMd5 = md5Of(existingBinary);

        // The known hash is lowercased because md5Of returns lowercase hex; a match means the
        // installed file is that old build.
        if (!"".equals(currentMd5) && oldVersionMd5.toLowerCase().equals(currentMd5)) {
            if (DebugFlags.logInstaller) {
                Log.i("NtfsMounter:NtfsInstaller", "Old version of " + binary + " detected");
                Log.i("NtfsMounter:NtfsInstaller", "Old file md5: " + oldVersionMd5.toLowerCase());
                Log.i("NtfsMounter:NtfsInstaller", "New file md5: " + currentMd5);
            }

            // If removal fails, control falls through to return true, so the old binary stays in
            // place and installAll goes on to the next one.
            if(uninstall(binary, "/system/bin", "/system")) {
                return install(binary, "/system/bin", true, "/system");
            }
        }

        // Reached when the installed file differs from the old hash, when its hash could not be
        // read, or when removal failed.
        return true;
    }

    private Boolean install(String execFileName, String targetPath, Boolean makeExecutable, String mountPoint) {
        // Emulator builds have fingerprints starting with generic; install then reports success
        // without touching anything, and RootShell uses sh instead of su there.
        if (Build.FINGERPRINT.startsWith("generic")){
            Log.d("NtfsMounter:NtfsInstaller", "Running under emulator. No need to install");
            return true;
        }

        // Checked before extraction, so a nearly full /system partition makes install return false
        // before any work is done.
        if (!hasFreeSpace()) {
            Log.e("NtfsMounter:NtfsInstaller", "Not enough space to install " + execFileName);
            return false;
        }

        String targetFile = context.getFilesDir().getAbsolutePath() + File.separator + execFileName;
        File targetFileHandle = new File(targetFile);

        // A copy left by an earlier extraction is removed so the new file is written from scratch.
        if (targetFileHandle.exists()){
            targetFileHandle.delete();
        }

        AssetManager assets = context.getAssets();
        try {
            if (DebugFlags.logInstaller)
                Log.i("NtfsMounter:NtfsInstaller", "Extracting " + execFileName + " to: " + targetFile);

            // The asset is stored under the binary name with a .png suffix; bytes are copied in 1
            // KB chunks until read returns -1.
            InputStream input = assets.open(execFileName + ".png");
            OutputStream output = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = input.read(buffer)) != -1) {
                output.write(buffer, 0, readCount);
            }

            input.close();
            output.flush();
            output.close();
        } catch (Exception ex){
            Log.e("NtfsMounter:NtfsInstaller", "Can't extract " + execFileName, ex);
            return false;
        }

        // Order matters: /system must be writable before cat and chmod, and is then returned to
        // read-only. When makeExecutable is false, the chmod slot is an empty line, which the
        // shell ignores.
        String[] commandsToInstall =
                new String[]{
                    "mount -o rw,remount " + mountPoint + " " + mountPoint,
                    String.format("cat %s > %s", targetFile, targetPath + File.separator + execFileName),
                    makeExecutable? "chmod 755 " + targetPath + File.separator + execFileName: "",
                    "mount -o ro,remount " + mountPoint + " " + mountPoint
        };

        if (DebugFlags.logInstaller)
            Log.i("NtfsMounter:NtfsInstaller", "Installing " + execFileName + " into: " + targetPath + File.separator + execFileName);

        // RootShell sets failed when the shell cannot start or when it writes any stderr line that
        // is not on its harmless list.
        if (RootShell.runCommands(commandsToInstall).failed) {
            Log.e("NtfsMounter:NtfsInstaller", "Can't install " + execFileName + " into: " + targetPath + File.separator + execFileName);
            return false;
        }

        return true;
    }

    /**
     * Mirrors install: it remounts writable, deletes the file and remounts read-only, all in one
     * root shell.
     */
    private Boolean uninstall(String execFileName, String installDir, String mountPoint) {
        if (DebugFlags.logInstaller)
            Log.i("NtfsMounter:NtfsInstaller", "UnInstalling " + installDir + File.separator + execFileName);

        if (Build.FINGERPRINT.startsWith("generic")){
            Log.d("NtfsMounter:NtfsInstaller", "Running under emulator. No need to uninstall");
            return true;
        }

        String[] commandsToUninstall =
                new String[]{
                        "mount -o rw,remount " + mountPoint + " " + mountPoint,
                        "rm " + installDir + File.separator + execFileName,
                        "mount -o ro,remount " + mountPoint + " " + mountPoint
                };

        if (RootShell.runCommands(commandsToUninstall).failed) {
            Log.e("NtfsMounter:NtfsInstaller", "Can't uninstall app: " + installDir + File.separator + execFileName);
            return false;
        }

        return true;
    }

    /**
     * Streams the file through MD5 in 1 KB chunks and returns lowercase hex, or an empty string if
     * opening, reading or the digest lookup throws.
     */
    private static String md5Of(File file) {
        String returnVal = "";
        try
        {
            InputStream input   = new FileInputStream(file.getAbsolutePath());
            byte[] buffer      = new byte[1024];
            MessageDigest md5Hash   = MessageDigest.getInstance("MD5");
            int numRead        = 0;
            // numRead starts at 0 so the loop runs at least once; a read of zero bytes adds
            // nothing to the hash.
            while (numRead != -1)
            {
                numRead = input.read(buffer);
                if (numRead > 0) md5Hash.update(buffer, 0, numRead);
            }
            input.close();

            byte [] md5Bytes = md5Hash.digest();
            returnVal = toHex(md5Bytes);
        } catch(Exception e){
            Log.e("NtfsMounter:NtfsInstaller", "Can't calculate MD5 hash for " + file.getAbsolutePath() + " error: " + e.getMessage());
        }

        return returnVal;
    }

    private static String toHex(byte[] array){
        String concat = "";
        // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which keeps
        // the zero pad: byte 0x0a becomes 0x10a, hex "10a", then "0a".
        for (int i = 0; i < array.length; i++) concat += Integer.toString( ( array[i] & 0xff ) + 0x100, 16).substring( 1 );
        return concat.toLowerCase();
    }

    /**
     * The count of available blocks is a long, so multiplying it by the block size gives the free
     * bytes under /system/bin without int overflow; the result is compared to a fixed floor of
     * 1,900,000 bytes, and any StatFs error counts as no space.
     */
    private Boolean hasFreeSpace(){
        try {
            StatFs stat = new StatFs("/system/bin");
            long count = stat.getAvailableBlocks();
            int size = stat.getBlockSize();

            if (DebugFlags.logInstaller) Log.i("NtfsMounter:NtfsInstaller", "Free space: " + (count * size));
            return (count * size) >= 1900000; // room for all binaries
        } catch (Exception ex) {
            Log.e("NtfsMounter:NtfsInstaller", "Error getting free space", ex);
            return false;
        }
    }

    /**
     * Runs lsmod as root and searches its lowercased output for fuse anywhere, so any line
     * containing that text counts as loaded.
     */
    private Boolean isFuseLoaded() {
        CommandResult result = RootShell.runCommand("lsmod");
        return result.output.toLowerCase().contains("fuse");
    }

    private Boolean loadFuseModule(){
        // The insmod result is not checked; lsmod decides whether fuse is loaded.
        RootShell.runCommand("insmod /lib/modules" + File.separator + "fuse.ko");

        if (!isFuseLoaded()) {
            Log.e("NtfsMounter:NtfsInstaller", "Can't load fuse kernel module");
            return false;
        }

        return true;
    }

    /**
     * insmod is tried only when fuse is not listed and the module file exists; the method returns
     * false only when loading was attempted and lsmod still lacks fuse.
     */
    public Boolean prepareFuse(){
        if (!isFuseLoaded() && new File("/lib/modules" + File.separator + "fuse.ko").exists()) {
            return loadFuseModule();
        }

        // Fuse is already loaded or there is no module file to load
        return true;
    }

    /**
     * Stops at the first failure, so parted is not touched if ntfs-3g fails. The strings are
     * the MD5 hashes, in hex, of the old versions to replace.
     */
    public Boolean installAll(){
        // Try to extract resources if such binary not exists or version is not actual from assets to FILES directory;
        if (!installIfOutdated("ntfs-3g", "db98beee3524dd09aea9c5a14ace72cf")) {
            return false;
        }

        if (!installIfOutdated("parted", "b8ca7a35966faf5965e1e7b63c32fb97")) {
            return false;
        }

        return true;
    }
}
