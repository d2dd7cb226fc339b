/*
 * Starts MainActivity on Robolectric and checks the first screen, each drawer screen, the
 * tool-pack download on a fresh start and the update check. server starts a process that serves a
 * folder, and every test that starts one stops it in finally, so a failed assertion leaves no
 * process behind. Downloads and the update dialog arrive some time after start, so the tests poll
 * with waitFor instead of asserting at once.
 */
package com.ef.azjl;

import android.app.Dialog;
import android.content.Intent;

import com.ef.azjl.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.Callable;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and navigation, tool pack download and update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This folder serves as the server's root, holding update.json and the apk for the update
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startShowsProjectsAndEveryScreenOfTheDrawer() throws Exception {
        MainActivity activity = start();
        assertTrue(shows(activity, "还没有工程，点击右下角新建"));
        // The four working folders under SDpath already exist right after start.
        for (String dir : new String[]{"project", "img", "plugins", "update"}) {
            assertTrue(dir, new File(MainActivity.SDpath, dir).isDirectory());
        }
        // busybox must be in Filepath and executable.
        assertTrue(new File(MainActivity.Filepath, "busybox").canExecute());
        nav(activity, R.id.nav_toolbox);
        assertTrue(shows(activity, "镜像管理器"));
        nav(activity, R.id.nav_shuaji);
        assertTrue(shows(activity, "刷入补丁包"));
        nav(activity, R.id.nav_backup);
        assertTrue(shows(activity, "备份SYSTEM"));
        // The plugins screen has no text checked here; opening it must simply not throw.
        nav(activity, R.id.nav_plugins);
        nav(activity, R.id.nav_setting);
        assertTrue(shows(activity, "工作路径"));
        nav(activity, R.id.nav_rom);
        assertTrue(shows(activity, "还没有工程，点击右下角新建"));
    }

    @Test
    public void firstStartDownloadsAndUnpacksTheToolPack() throws Exception {
        Process server = server(tmp.getRoot());
        try {
            final MainActivity activity = startFresh();
            // The 完成 toast marks the end of download and unpacking, after which the tools are
            // checked.
            waitForToast("完成");
            assertTrue(new File(MainActivity.PythonPath, "sdat2img.py").isFile());
            assertTrue(new File(MainActivity.PythonPath, "bin/python-with-pie").canExecute());
            assertTrue(new File(activity.getFilesDir(), "zipalign").canExecute());
            // Only the app may change the tools it runs.
            for (String tool : new String[]{"python/bin/python-with-pie", "python/sdat2img.py", "zipalign"}) {
                // OTHERS_WRITE must be absent from each of the three tools.
                assertFalse(tool, Files.getPosixFilePermissions(new File(activity.getFilesDir(), tool).toPath())
                        .contains(PosixFilePermission.OTHERS_WRITE));
            }
        } finally {
            stop(server);
        }
    }

    @Test
    public void failedDownloadShowsTheErrorDialog() throws Exception {
        // No server is started in this test, so the tool-pack download fails and the error dialog
        // must appear.
        startFresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "下载错误，请检查网络") != null;
            }
        });
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        // The served update.json gives version 2.0, change text 修复 and a download path relative to
        // the server.
        write(new File(tmp.getRoot(), "update.json"), "{\"版本号\": \"2.0\", \"更新内容\": \"修复\", \"下载地址\": \"/new.apk\"}");
        write(new File(tmp.getRoot(), "new.apk"), "apk bytes");
        Process server = server(tmp.getRoot());
        try {
            final MainActivity activity = start();
            // The update dialog is recognised by its change text 修复.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d != null && find(d.getWindow().getDecorView(), "修复") != null;
                }
            });
            press("下载");
            // The apk is saved under SDpath/update and named after the version, here 2.0.apk.
            final File apk = new File(MainActivity.SDpath, "update/2.0.apk");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Polls until an activity start is recorded, which is the install request.
                    return shadowOf(activity).peekNextStartedActivity() != null;
                }
            });
            Intent install = shadowOf(activity).getNextStartedActivity();
            // The install intent carries the package-archive MIME type and points at the saved
            // file.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.getPath(), install.getData().getPath());
            assertEquals("apk bytes", read(apk));
        } finally {
            stop(server);
        }
    }

    @Test
    public void updateDownloadThatFailsClosesItsDialogAndSaysSo() throws Exception {
        // gone.apk is not in the served folder, so the download fails.
        write(new File(tmp.getRoot(), "update.json"), "{\"版本号\": \"2.0\", \"更新内容\": \"修复\", \"下载地址\": \"/gone.apk\"}");
        Process server = server(tmp.getRoot());
        try {
            start();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d != null && find(d.getWindow().getDecorView(), "修复") != null;
                }
            });
            press("下载");
            waitForToast("下载失败");
            // After the failure the update dialog must no longer be showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            stop(server);
        }
    }

    @Test
    public void updateCheckSaysNothingWhenCurrent() throws Exception {
        // Served from stubs/update, the check must end with neither a toast nor a dialog.
        Process server = server(new File("stubs/update"));
        try {
            start();
            // With no event to wait for, a fixed sleep and an idle give the check time to finish
            // before asserting that nothing appeared.
            Thread.sleep(1500);
            idle();
            assertNull(ShadowToast.getLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            stop(server);
        }
    }
}
