// Stand-in for RootTools (not served): only the members the app calls. Root is the su on PATH
// (stubs/device/su on this machine), and access is given when su runs a command.
package com.stericson.RootTools;

import java.io.File;

public class RootTools {

    public static boolean isRootAvailable() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessGiven() {
        try {
            return new ProcessBuilder("su", "-c", "id").start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
