/*
 * Starts one su or sh process, writes each command to its stdin followed by "exit", and waits for
 * the exit code. Two Drain threads collect stdout and stderr at the same time, and the result
 * holds the exit code and both outputs as trimmed UTF-8 text. An IOException or an interrupt gives
 * the result -1, with the exception text as the error output.
 */
package com.ef.azjl.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs commands in one su (root) or sh shell and returns its exit code and output.
 */
public class ShellUtils {

    public static class CommandResult {
        /**
         * The shell's exit code, or -1 when the process could not be run or the wait was
         * interrupted.
         */
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot);
    }

    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        try {
            // isRoot picks "su", which needs an su binary on the PATH, or the plain "sh".
            Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            // Both streams are drained while the shell runs, so it cannot block on a full pipe.
            Drain out = new Drain(process.getInputStream());
            Drain err = new Drain(process.getErrorStream());
            out.start();
            err.start();
            for (String command : commands) {
                // Null entries are skipped; every other command ends with a newline so the shell
                // runs it as its own line.
                if (command != null) {
                    os.write(command.getBytes("UTF-8"));
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // Without "exit" the shell would keep reading stdin and waitFor would not return.
            os.writeBytes("exit\n");
            os.flush();
            int result = process.waitFor();
            // Joined after waitFor, so the text includes all output the readers got before the
            // streams ended.
            out.join();
            err.join();
            os.close();
            return new CommandResult(result, out.text(), err.text());
        } catch (IOException | InterruptedException e) {
            return new CommandResult(-1, "", e.toString());
        }
    }

    private static class Drain extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Drain(InputStream in) {
            this.in = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                // Reads until end of stream; a read error ends the collection quietly and keeps
                // what was read so far.
                for (int len; (len = in.read(buffer)) != -1; ) {
                    data.write(buffer, 0, len);
                }
            } catch (IOException ignored) {
            }
        }

        String text() throws IOException {
            // Trimmed, so the trailing newline of the last output line is dropped.
            return data.toString("UTF-8").trim();
        }
    }
}
