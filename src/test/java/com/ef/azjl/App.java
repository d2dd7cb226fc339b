package com.ef.azjl;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ef.azjl.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the app as a user does, find and press what is on screen. */
public class App {

    /** Starts MainActivity with the tool pack in place, as after the first run's download. */
    public static MainActivity start() throws Exception {
        sh("cp -r stubs/toolpack/. " + RuntimeEnvironment.getApplication().getFilesDir());
        return startFresh();
    }

    /** The controller of the MainActivity started last, for its lifecycle. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity startFresh() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Whether a live thread runs code of the given class's inner classes (its workers). */
    public static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(type.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitForToast(final String prefix) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith(prefix);
            }
        });
    }

    public static void nav(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Clicks the item at position of a list or grid, as a tap on its row does. */
    public static void clickItem(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays the view out again at its size, as the next frame does. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    public static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        assertTrue(view.performClick());
        idle();
    }

    /** Taps a view as a user does: it must be shown, not squeezed below its least size. */
    public static void tap(View view) {
        idle();
        assertTrue("cannot be tapped", view.isShown() && view.getWidth() >= Math.max(1, view.getMinimumWidth())
                && view.getHeight() >= Math.max(1, view.getMinimumHeight()));
        assertTrue(view.performClick());
        idle();
    }

    public static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button with this text in the latest dialog. */
    public static void press(String text) {
        click(dialog().getWindow().getDecorView(), text);
    }

    /** Picks a file (or, in the folder and save modes, a folder) in the FileDialog on screen. */
    public static void pick(Activity activity, String path) {
        idle();
        DialogFragment fileDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        assertNotNull(fileDialog);
        File file = new File(path);
        com.ef.azjl.utils.FileDialog dialog = (com.ef.azjl.utils.FileDialog) fileDialog;
        if (file.isDirectory()) {
            dialog.initFile(file);
            return;
        }
        dialog.initFile(file.getParentFile());
        AdapterView<?> list = (AdapterView<?>) fileDialog.getDialog().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.list_title)).getText().toString().equals(file.getName())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("not listed: " + path);
    }

    /** Writes a zip of the given name, content pairs. */
    public static File zip(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object data = entries[i + 1];
            out.write(data instanceof File ? java.nio.file.Files.readAllBytes(((File) data).toPath())
                    : ((String) data).getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    /** Builds an ext4 image of the folder with the device's make_ext4fs (sparse with -s). */
    public static File ext4(File dir, File image, boolean sparse) throws Exception {
        sh("make_ext4fs -T 0 -l 8388608 " + (sparse ? "-s " : "") + "-a system '" + image + "' '" + dir + "'");
        return image;
    }

    /** An Android boot image (page size 2048, base 0x10000000) of the given parts. */
    public static File bootImage(File file, String kernel, byte[] ramdisk, String cmdline) throws IOException {
        int page = 2048;
        byte[][] parts = {kernel.getBytes("UTF-8"), ramdisk};
        ByteBuffer header = ByteBuffer.allocate(page).order(ByteOrder.LITTLE_ENDIAN);
        header.put("ANDROID!".getBytes("UTF-8"));
        header.putInt(parts[0].length).putInt(0x10008000).putInt(ramdisk.length).putInt(0x11000000);
        header.putInt(0).putInt(0x10f00000).putInt(0x10000100).putInt(page).putInt(0).putInt(0);
        header.position(48 + 16);
        header.put(cmdline.getBytes("UTF-8"));
        FileOutputStream out = new FileOutputStream(file);
        out.write(header.array());
        for (byte[] part : parts) {
            out.write(part);
            out.write(new byte[(page - part.length % page) % page]);
        }
        out.close();
        return file;
    }

    /** A gzipped cpio ramdisk of the given name, content pairs (a folder: content null). */
    public static byte[] ramdisk(String... entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new GZIPOutputStream(data));
        for (int i = 0; i < entries.length; i += 2) {
            byte[] content = entries[i + 1] == null ? new byte[0] : entries[i + 1].getBytes("UTF-8");
            CpioArchiveEntry entry = new CpioArchiveEntry(entries[i], content.length);
            entry.setMode(entries[i + 1] == null ? CpioConstants.C_ISDIR | 0755 : CpioConstants.C_ISREG | 0644);
            cpio.putArchiveEntry(entry);
            cpio.write(content);
            cpio.closeArchiveEntry();
        }
        cpio.close();
        return data.toByteArray();
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Runs a shell command on this machine (test data), failing on a non-zero exit. */
    public static String sh(String command) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder out = new StringBuilder();
        for (String line; (line = r.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        if (p.waitFor() != 0) {
            throw new AssertionError(command + ": " + out);
        }
        return out.toString();
    }

    /** Starts stubs/server.py on a free port with the given folder; returns its base URL. */
    public static Process server(File folder) throws Exception {
        Process p = new ProcessBuilder("python3", "stubs/server.py", "0", folder.getPath()).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        String base = "http://127.0.0.1:" + line.split(" ")[1];
        System.setProperty("azjl.tool.url", base + "/newtool.zip");
        System.setProperty("azjl.update.url", base + "/update");
        return p;
    }

    public static void stop(Process server) {
        server.destroy();
        System.setProperty("azjl.tool.url", "http://127.0.0.1:1/newtool.zip");
        System.setProperty("azjl.update.url", "http://127.0.0.1:1/update");
    }
}
