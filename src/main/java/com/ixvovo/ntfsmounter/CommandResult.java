/*
 * Holds the outcome of one root shell run: the collected stdout text, the stderr lines counted as
 * errors, and a failure flag.
 */
package com.ixvovo.ntfsmounter;

import java.util.ArrayList;
import java.util.List;

public class CommandResult {
    public String output;
    public List<String> errors;
    /**
     * The constructor does not set this, so it stays null until a caller assigns it;
     * RootShell.runCommands sets it first thing.
     */
    public Boolean failed;

    public CommandResult(){
        output = "";
        errors = new ArrayList<String>();
    }
}
