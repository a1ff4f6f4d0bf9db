package com.talrolor.vmheaptool;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is designed to make 'command lines' easier.
 */
public class CommandLine {
    /**
     * One root shell per batch: commands are written here and only run and are read back when
     * send() ends the shell.
     */
    private Process process;
    private DataOutputStream dos;
    private DataInputStream inp;
    private DataInputStream err;
    private ArrayList<String> input;
    private ArrayList<String> error;
    private String su = "/system/bin/su";

    /* Constructor */
    public CommandLine() {
        // Tries the usual su locations in turn, then the PATH; if none has su, a plain shell is
        // started, so later checks run without root.
        if (!new File(su).exists()) {
            su = "/system/xbin/su";
            if (!new File(su).exists()) {
                su = "su";
                boolean onPath = false;
                for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                    onPath = onPath || new File(dir, su).exists();
                }
                if (!onPath) {
                    su = "sh";
                    Log.w(Strings.TAG, "Failed to find 'su'");
                }
            }
        }

        /* Start root */
        try {
            // If this fails, dos stays null and every write below throws; checkSu catches that and
            // reports false.
            process = Runtime.getRuntime().exec(su);
            dos = new DataOutputStream(process.getOutputStream());
            inp = new DataInputStream(process.getInputStream());
            err = new DataInputStream(process.getErrorStream());
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        input = new ArrayList<String>();
        error = new ArrayList<String>();
    }

    /* Private method to enable easy reset */
    private void create() {
        // Starts a fresh shell after send() has closed the previous one, so nothing such as the
        // working directory carries over between batches.
        try {
            process = Runtime.getRuntime().exec(su);
            dos = new DataOutputStream(process.getOutputStream());
            inp = new DataInputStream(process.getInputStream());
            err = new DataInputStream(process.getErrorStream());
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }
    }

    /**
     * Checks to see if 'su' is working
     *
     * @return boolean - success
     */
    public synchronized boolean checkSu() {
        // Every line read must contain uid=0, and at least one must be read.
        boolean succeed = true;
        try {
            dos.writeBytes("id\n");
        } catch (IOException e) {
            return false;
        } catch (NullPointerException e) {
            Log.e(Strings.TAG, e.getMessage() + "");
            return false;
        }

        send();

        for (int i = 0; i < input.size(); i++) {
            if (!input.get(i).contains("uid=0")) {
                succeed = false;
                break;
            }
        }

        return succeed && !input.isEmpty();
    }

    /**
     * Checks to see if busybox is installed
     *
     * @return boolean - success
     */
    public synchronized boolean checkBusybox() {
        boolean success = true;

        try {
            dos.writeBytes("busybox\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        send();

        // Fails only when a stderr line names busybox and says it was not found; any other error
        // counts as success.
        for (int i = 0; i < error.size(); i++) {
            if (error.get(i).contains("busybox")) {
                if (error.get(i).contains("not found")) {
                    success = false;
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Checks to see if system is writeable
     *
     * @return boolean - success
     */
    public synchronized boolean checkSystemWrite() {
        boolean success = true;

        try {
            dos.writeBytes("busybox mount -o rw,remount /system\n");
            dos.writeBytes("busybox mkdir /system/fonts/test\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        send();

        // Checked through the app's own File view rather than the root shell; the test directory
        // is removed only if it was seen.
        if (!checkLocation("/system/fonts/test")) {
            success = false;
        } else {
            try {
                dos.writeBytes("busybox rm -r /system/fonts/test\n");
            } catch (IOException e) {
                Log.e(Strings.TAG, e.getMessage());
            }

            send();
        }

        return success;
    }

    /**
     * Checks to see if a location exists
     *
     * @return boolean - success
     */
    public synchronized boolean checkLocation(String location) {
        return new File(location).exists();
    }

    /**
     * Remounts /system as R/W
     */
    public void systemRw() {
        // Only queues the remount; it runs at the next send().
        try {
            dos.writeBytes("busybox mount -o rw,remount /system\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }
    }

    /**
     * Remounts /system as R/O
     */
    public synchronized void systemRo() {
        try {
            dos.writeBytes("busybox mount -o ro,remount /system\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }
    }

    /**
     * Method to send your own command while in this root shell
     */
    public synchronized void command(String command) {
        try {
            dos.writeBytes(command);
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }
    }

    /**
     * Method to reboot when inside this shell
     */
    public void reboot() {
        try {
            systemRw();

            dos.writeBytes("busybox sync\n"); //Save in advance
            // Nothing here is sent; the caller must call send() for these commands to run.
            dos.writeBytes("reboot\n");

            /* If the plain reboot did not happen, fall back to ROM Manager's reboot binary */
            dos.writeBytes("busybox sleep 1\n");

            dos.writeBytes("./data/data/com.koushikdutta.rommanager/files/reboot\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }
    }

    /**
     * Send all of the bytes out
     */
    public synchronized void send() {
        try {
            // The exit makes the shell finish the queued commands so waitFor() can return and all
            // output is buffered before read().
            dos.writeBytes("exit\n");
            dos.flush();
            process.waitFor();
            read();
            dos.close();
            inp.close();
            err.close();
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        } catch (InterruptedException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        // The shell that just exited cannot take more input and its streams are closed, so a new
        // one is needed before the next write.
        create();
    }

    /**
     * Reads the shell's output and error streams into the buffers
     */
    private synchronized void read() throws IOException {
        input.clear();
        error.clear();

        // Reads only what is already buffered; after waitFor() that is all the output.
        while (inp.available() > 0) {
            input.add(inp.readLine());
        }

        while (err.available() > 0) {
            error.add(err.readLine());
        }
    }

    /**
     * Method to grep the heapsize row
     *
     * @return the heap from /system/build.prop
     */
    public String getHeap() {
        try {
            dos.writeBytes("busybox cat \"/system/build.prop\" | busybox grep \"dalvik.vm.heapsize=\"\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        send();

        for (int i = 0; i < input.size(); i++) {
            String line = input.get(i);
            if (line.contains("heapsize=")) {
                // Skips the 9 characters of "heapsize=" and drops the last one, e.g.
                // "dalvik.vm.heapsize=32m" gives "32".
                return line.substring(line.lastIndexOf("heapsize=") + 9, line.length() - 1);
            }
        }

        // Empty when build.prop has no heapsize line.
        return "";
    }

    /**
     * Set the heap
     */
    public void setHeap(String oldVal, String newVal) {
        try {
            systemRw();

            // oldVal must match the existing value exactly, without its "m", or sed changes
            // nothing.
            dos.writeBytes("busybox sed -i -e 's/dalvik.vm.heapsize=" + oldVal + "m/dalvik.vm.heapsize=" + newVal + "m/' \"/system/build.prop\"\n");
            dos.writeBytes("setprop persist.sys.vm.heapsize " + newVal + "m\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        send();
    }

    /**
     * Insert the heap in /system/build.prop
     */
    public void insertHeap(String value) {
        try {
            systemRw();

            dos.writeBytes("busybox echo \"# inserted by VM Heap Tool\" >> \"/system/build.prop\"\n");
            // Appends rather than replaces, so it is meant for when getHeap() found no line.
            dos.writeBytes("busybox echo \"dalvik.vm.heapsize=" + value + "m\" >> \"/system/build.prop\"\n");
        } catch (IOException e) {
            Log.e(Strings.TAG, e.getMessage());
        }

        send();
    }

}
