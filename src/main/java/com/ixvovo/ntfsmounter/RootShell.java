package com.ixvovo.ntfsmounter;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a batch of commands in one su shell (sh on emulator builds). Failure is judged from stderr
 * content, not exit codes.
 */
class RootShell {
    public static CommandResult runCommand(String command) {
        return runCommands(new String[]{command});
    }

    /**
     * failed starts true and is cleared only after the shell exits. An exception before that gives
     * a failed result with the output read so far.
     */
    public static CommandResult runCommands(String[] commands) {
        String line;

        CommandResult commandResult = new CommandResult();
        commandResult.failed = true;
        Process shellProcess = null;

        try {
            shellProcess = Runtime.getRuntime().exec(shellBinary());
            DataOutputStream shellInput = new DataOutputStream(shellProcess.getOutputStream());
            BufferedReader output = new BufferedReader(new InputStreamReader(shellProcess.getInputStream()));
            final BufferedReader shellErrors = new BufferedReader(new InputStreamReader(shellProcess.getErrorStream()));

            // stderr is read on its own thread while stdout is read here, so the shell never
            // blocks on a full pipe.
            final List<String> errorLines = new ArrayList<String>();
            Thread errorsReader = new Thread() {
                public void run() {
                    try {
                        String errorLine;
                        while ((errorLine = shellErrors.readLine()) != null) errorLines.add(errorLine);
                    } catch (IOException ignored) {
                    }
                }
            };
            errorsReader.start();

            for (String command : commands) {
                if (DebugFlags.logShell) Log.i("NtfsMounter:SuperUser", "Executing command: " + command);

                shellInput.writeBytes(command + "\n");
                shellInput.flush();
            }

            // exit ends the shell after the last command, so both streams end and waitFor can return.
            shellInput.writeBytes("exit\n");
            shellInput.flush();

            try {
                while ((line = output.readLine()) != null) {
                    if (DebugFlags.logShell) Log.i("NtfsMounter:SuperUser", "Output: " + line);
                    commandResult.output = commandResult.output + line + "\n";
                }

                // Wait for the shell to finish all commands
                errorsReader.join();
                shellProcess.waitFor();
                commandResult.failed = false;

                // Some error output is harmless and is not counted as a failure
                for (String errorLine : errorLines) {
                    if (errorLine.trim().isEmpty()) continue;

                    if (errorLine.contains("/mnt/.lfs")) continue;

                    if (errorLine.contains("disk contains an unclean file system")) {
                        continue;
                    }

                    if (errorLine.contains("wasn't safely closed on Windows. Fixing")) {
                        continue;
                    }

                    if (errorLine.contains("Invalid argument")) continue;

                    // Any other non-empty stderr line marks the whole batch failed, whichever
                    // command wrote it.
                    Log.e("NtfsMounter:SuperUser", errorLine);
                    commandResult.failed = true;
                    commandResult.errors.add(errorLine);
                }
            } catch (Exception e) {
                commandResult.failed = true;
                Log.e("NtfsMounter:SuperUser", "Error executing root actions", e);
            }
        } catch (IOException e) {
            Log.e("NtfsMounter:SuperUser", "Can't get root access 1", e);
        } catch (SecurityException e) {
            Log.e("NtfsMounter:SuperUser", "Can't get root access 2", e);
        } catch (Exception e) {
            Log.e("NtfsMounter:SuperUser", "Error executing internal operation", e);
        } finally {
            // destroy also closes the shell's streams
            if (shellProcess != null) shellProcess.destroy();
        }

        return commandResult;
    }

    /**
     * Fingerprints starting with "generic" are treated as the emulator, which gets a plain sh.
     */
    private static String shellBinary() {
        if (Build.FINGERPRINT.startsWith("generic")) {
            Log.d("NtfsMounter:SuperUser", "Running under emulator");
            return "sh";
        }

        return "su";
    }
}
