/*
 * Checks smaller rules the screens rest on, mostly by calling the classes directly: the app table,
 * FileDialog in its file, folder and save modes, ShellUtils, ramdisk unpacking, unzip and
 * BuildEditorActivity's check of its file. FileDialog hands its result to a Picked listener. Its
 * path stays null until a choice is accepted, so a null after a press shows that the dialog
 * refused.
 */
package com.ef.azjl;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.ef.azjl.activity.BuildEditorActivity;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.model.AppListInfo;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.ef.azjl.utils.Tool;
import com.ef.azjl.utils.imgTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keeps the last path given to setPath and ignores the tag, so each dialog's choice can be
     * read back.
     */
    static class Picked implements FileDialog.pathListener {
        String path;

        @Override
        public void setPath(String path, int tag) {
            this.path = path;
        }
    }

    @Test
    public void appTableLooksUpExactFileNames() {
        assertTrue(AppListInfo.Info.canDelete("Browser.apk"));
        assertEquals("浏览器", AppListInfo.Info.getInfo("Browser.apk"));
        assertFalse(AppListInfo.Info.canDelete("Calculator.apk"));
        assertTrue(AppListInfo.Info.canDelete("GexinService.apk"));
        // Lookup is exact: browser.apk in lower case gives null, although Browser.apk has an
        // entry.
        assertNull(AppListInfo.Info.getInfo("browser.apk"));
    }

    /**
     * Counts the rows of the FileDialog shown under the tag dialog, the tag every call in this
     * test uses.
     */
    private static int listed(MainActivity activity) {
        return ((ListView) ((FileDialog) activity.getFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.listView)).getCount();
    }

    @Test
    public void fileDialogPicksFilesFoldersAndSaveNames() throws Exception {
        MainActivity activity = start();
        File dir = tmp.newFolder("d");
        write(new File(dir, "f.img"), "x");
        new File(dir, "sub").mkdirs();
        Picked picked = new Picked();

        FileDialog.getInstance("file", picked, 1).show(activity.getFragmentManager(), "dialog");
        pick(activity, dir.getPath());
        // File mode lists both f.img and sub. In folder mode below, only sub is listed, so the
        // count drops to 1.
        assertEquals(2, listed(activity));
        pick(activity, dir + "/f.img");
        assertEquals(dir + "/f.img", picked.path);

        FileDialog.getInstance("folder", dir.getPath(), picked, 2).show(activity.getFragmentManager(), "dialog");
        idle();
        assertEquals(1, listed(activity));
        // 选择该文件夹 accepts the folder being shown, so the picked path is dir itself.
        press("选择该文件夹");
        assertEquals(dir.getPath(), picked.path);

        // Reset so that the save checks can show that nothing was returned.
        picked.path = null;
        FileDialog.getInstance("save", dir.getPath(), "", picked, 3).show(activity.getFragmentManager(), "dialog");
        idle();
        // Confirming with an empty name is refused with a toast, and no path is returned.
        press("确定");
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        assertNull(picked.path);
        FileDialog.getInstance("save", dir.getPath(), "new.img", picked, 3).show(activity.getFragmentManager(), "dialog");
        // Picking an existing file in save mode is refused, while the name new.img stays, so
        // confirming then returns dir/new.img.
        pick(activity, dir + "/f.img");
        assertEquals("不能选择该文件，该文件已存在", ShadowToast.getTextOfLatestToast());
        assertNull(picked.path);
        press("确定");
        assertEquals(dir + "/new.img", picked.path);
    }

    @Test
    public void shellReturnsExitCodeAndBothStreamsOfLongOutput() {
        // seq prints 200000 lines, far more than a pipe buffer holds. The exit code 3 of the last
        // command becomes result, stderr goes to errorMsg, and stdout must be read to its end.
        ShellUtils.CommandResult result = ShellUtils.execCommand(new String[]{"seq 1 200000", "echo err >&2", "exit 3"}, false);
        assertEquals(3, result.result);
        assertEquals("err", result.errorMsg);
        // The output ends with \n200000, so the last line is kept and no trailing newline follows
        // it.
        assertTrue(result.successMsg.endsWith("\n200000"));
        assertEquals(0, ShellUtils.execCommand("id", true).result);
    }

    @Test
    public void ramdiskUnpacksOnlyWhenWholeAndZipsKeepTheirFolders() throws Exception {
        File dir = tmp.newFolder("img");
        byte[] gzip = ramdisk("etc", null, "etc/recovery.fstab", "/system ext4 /dev/block/system");
        Files.write(new File(dir, "ramdisk.gz").toPath(), gzip);
        // A stale ramdisk file from an earlier run must not be left behind by unpacking.
        write(new File(dir, "ramdisk"), "left from an earlier run");
        new imgTool().unRamdisk(dir.getPath());
        assertEquals("/system ext4 /dev/block/system", read(new File(dir, "ram_disk/etc/recovery.fstab")));
        assertFalse(new File(dir, "ramdisk").exists());

        StringBuilder fstab = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            // Mount points are shuffled by i*7919 mod 5000 (i=1 gives /p2919), so the gzip stays
            // large and its first half ends in the middle of the stream.
            fstab.append("/dev/block/mmcblk0p").append(i).append(" /p").append(i * 7919 % 5000).append(" ext4\n");
        }
        gzip = ramdisk("etc", null, "etc/recovery.fstab", fstab.toString());
        File cut = tmp.newFolder("cut");
        Files.write(new File(cut, "ramdisk.gz").toPath(), Arrays.copyOf(gzip, gzip.length / 2));
        new imgTool().unRamdisk(cut.getPath());
        // A cut archive leaves ram_disk in place but empty, so nothing half-written is extracted.
        assertArrayEquals(new String[0], new File(cut, "ram_disk").list());

        File out = tmp.newFolder("out");
        // The zip lists an explicit META-INF/ folder entry before its file, and unzip must still
        // write a.txt inside that folder.
        Tool.unzip(zip(tmp.newFile("a.zip"), "META-INF/", "", "META-INF/a.txt", "a").getPath(), out.getPath());
        assertEquals("a", read(new File(out, "META-INF/a.txt")));
    }

    @Test
    public void buildEditorRefusesFilesThatAreNoProp() throws Exception {
        File text = write(tmp.newFile("a.txt"), "a=1");
        BuildEditorActivity editor = Robolectric.buildActivity(BuildEditorActivity.class,
                new Intent().setData(Uri.fromFile(text))).setup().get();
        // The editor finishes during setup and toasts when given a.txt with the content a=1.
        assertTrue(editor.isFinishing());
        assertEquals("请选择正确的文件！", ShadowToast.getTextOfLatestToast());
    }
}
