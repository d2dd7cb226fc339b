/*
 * Exercises the toolbox grid and the flash, backup, plugins and settings screens through
 * MainActivity on Robolectric, and also calls BlockManager directly. Most toolbox tests start with
 * toolbox(), then click a grid cell by its index with tool(). Results are read back from toasts,
 * started intents, files on disk, a command log and SharedPreferences. Paths with spaces appear in
 * several tests, to check that each path is kept whole.
 */
package com.ef.azjl;

import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.BuildEditorActivity;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.fragment.Fragment_file_scan;
import com.ef.azjl.utils.BlockManager;
import com.ef.azjl.utils.imgTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Toolbox, flash, backup, plugins and settings. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxTest {
    /**
     * A per-test folder holds the apk, the images and the prop file that the tools are pointed at.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity toolbox() throws Exception {
        MainActivity activity = start();
        nav(activity, R.id.nav_toolbox);
        return activity;
    }

    /**
     * Cells are addressed by index, so reordering the grid breaks these tests: 2 opens APKIDE, 3
     * to 5 reboot, power off and recovery, 6 the file manager, 7 signing, 8 aligning and 9 the
     * prop editor.
     */
    private static void tool(MainActivity activity, int position) {
        clickItem((GridView) activity.findViewById(R.id.gridView_toolbox), position);
    }

    @Test
    public void apkideThatIsNotInstalledGivesAHint() throws Exception {
        MainActivity activity = toolbox();
        // As on a device, starting an activity that no installed app has fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tool(activity, 2);
        assertEquals("你未安装APKIDE，请到官方群下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebootPowerOffAndRecoveryReachTheDevice() throws Exception {
        MainActivity activity = toolbox();
        // The reboot commands are recorded in this log. Deleting it first means the content read
        // below comes only from this test.
        File log = new File("target/reboot.log");
        log.delete();
        tool(activity, 3);
        press("是");
        tool(activity, 4);
        press("是");
        tool(activity, 5);
        press("是");
        // The three commands come in order, and the plain reboot carries a trailing space before
        // its newline.
        assertEquals("reboot \nreboot -p\nreboot recovery\n", read(log));
        assertEquals("已重启至RECOVERY模式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileManagerBrowsesOpensDeletesAndRenames() throws Exception {
        MainActivity activity = toolbox();
        // The folder and file names contain spaces, to check that paths are not split.
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "my docs/a b.txt"), "a");
        write(new File(root, "my docs/b.txt"), "b");
        tool(activity, 6);
        Activity_zaiTi screen = next(activity, Activity_zaiTi.class);
        EditText path = (EditText) screen.findViewById(R.id.editText3);
        // The file manager opens at the external storage root and shows the current path in
        // editText3.
        assertEquals(root.getPath(), path.getText().toString());
        GridView grid = (GridView) screen.findViewById(R.id.gridView);
        clickItem(grid, position(grid, "my docs"));
        assertEquals(root + "/my docs", path.getText().toString());

        clickItem(grid, position(grid, "a b.txt"));
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/*", open.getType());
        assertEquals(root + "/my docs/a b.txt", open.getData().getPath());

        Fragment_file_scan scan = (Fragment_file_scan) screen.getFragmentManager().findFragmentById(R.id.fragment);
        // Context item 1 deletes and item 2 renames. The row each acts on comes from the menu
        // info.
        scan.onContextItemSelected(menuItem(1, position(grid, "a b.txt")));
        assertFalse(new File(root, "my docs/a b.txt").exists());
        scan.onContextItemSelected(menuItem(2, position(grid, "b.txt")));
        ((EditText) find(dialog().getWindow().getDecorView(), "b.txt")).setText("c.txt");
        press("确定");
        assertEquals("b", read(new File(root, "my docs/c.txt")));
        // Only c.txt is left in the folder after the delete and the rename.
        assertEquals(1, grid.getCount());

        screen.findViewById(R.id.browse_up).performClick();
        // browse_up goes back to the parent, the storage root.
        assertEquals(root.getPath(), path.getText().toString());
    }

    /**
     * Finds a row by its fileName value, since the test does not fix the grid's order. An unlisted
     * name fails the test.
     */
    private static int position(AdapterView<?> grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((java.util.Map<?, ?>) grid.getItemAtPosition(i)).get("fileName"))) {
                return i;
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /**
     * Builds a context-menu item whose menu info carries the given row as both position and id,
     * which is where the fragment reads the row from.
     */
    private static RoboMenuItem menuItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void signsAlignsAndOpensPropFiles() throws Exception {
        MainActivity activity = toolbox();
        File apk = tmp.newFile("app.apk");
        // The build's resources.ap_ zip is copied in as an apk to sign and align.
        sh("cp target/resources.ap_ " + apk);
        tool(activity, 7);
        pick(activity, apk.getPath());
        // Signing runs on a worker: the screen is not held while it runs.
        assertTrue(dialog().isShowing());
        waitForToast("签名成功");
        // The signed copy is written beside the input as sign_ plus its name. Opening it with
        // verify set to true makes JarFile check the signatures.
        JarFile signed = new JarFile(new File(tmp.getRoot(), "sign_app.apk"), true);
        for (Enumeration<JarEntry> entries = signed.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            // META-INF entries hold the signature files themselves and are not signed.
            if (!entry.getName().startsWith("META-INF/")) {
                // A signed entry's signers are known once it has been read.
                imgTool.readFully(signed.getInputStream(entry));
                assertNotNull(entry.getName(), entry.getCodeSigners());
            }
        }

        tool(activity, 8);
        pick(activity, apk.getPath());
        assertEquals("完成", ShadowToast.getTextOfLatestToast());
        // Aligning works in place on the same apk, and zipalign -c 4 checks the 4-byte alignment.
        sh("zipalign -c 4 " + apk);

        File prop = write(tmp.newFile("default.prop"), "ro.x=1\n");
        tool(activity, 9);
        pick(activity, prop.getPath());
        BuildEditorActivity editor = next(activity, BuildEditorActivity.class);
        // A .prop file keeps the editor open, with the file's path in its intent data.
        assertFalse(editor.isFinishing());
        assertEquals(prop.getPath(), editor.getIntent().getData().getPath());
    }

    @Test
    public void flashAndBackupSayNotFoundWithoutPartitions() throws Exception {
        MainActivity activity = start();
        nav(activity, R.id.nav_shuaji);
        activity.findViewById(R.id.flash_rec).performClick();
        press("确定");
        pick(activity, write(tmp.newFile("recovery.img"), "img").getPath());
        // When no partition path is found, flashing stops with this toast before anything is
        // written.
        assertEquals("未获取到分区路径，备份失败", ShadowToast.getTextOfLatestToast());

        // Resetting the toasts keeps the first toast from satisfying the backup check.
        ShadowToast.reset();
        nav(activity, R.id.nav_backup);
        activity.findViewById(R.id.button9).performClick();
        idle();
        press("确定");
        assertEquals("未获取到分区路径，备份失败", ShadowToast.getTextOfLatestToast());
        // No backup image is written when the partition path is missing.
        assertFalse(new File(MainActivity.SDpath, "backup/boot.img").exists());
    }

    @Test
    public void flashAndBackupTakePathsWithSpacesWhole() throws Exception {
        File dir = tmp.newFolder("my images");
        File image = write(new File(dir, "boot.img"), "boot");
        File block = write(new File(dir, "boot block"), "old");
        // Both the image and the block paths contain a space. Flash copies the image over the
        // block, and Backup copies the block out again.
        assertTrue(BlockManager.getInstance().Flash(image.getPath(), block.getPath()));
        assertEquals("boot", read(block));
        assertTrue(BlockManager.getInstance().Backup(block.getPath(), dir + "/boot backup.img"));
        assertEquals("boot", read(new File(dir, "boot backup.img")));
    }

    @Test
    public void pluginsAreListedAndDeleted() throws Exception {
        MainActivity activity = start();
        // A plugin is a folder under SDpath/plugins, listed by its folder name.
        write(new File(MainActivity.SDpath, "plugins/demo/main.sh"), "echo");
        nav(activity, R.id.nav_plugins);
        ListView list = (ListView) activity.findViewById(R.id.listView3);
        assertEquals("demo", list.getItemAtPosition(0));
        clickItem(list, 0);
        // Confirming deletes the plugin folder, and the list is left empty.
        press("确定");
        assertFalse(new File(MainActivity.SDpath, "plugins/demo").exists());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView3)).getCount());
    }

    @Test
    public void settingsSetThePromotionAndWorkPaths() throws Exception {
        MainActivity activity = start();
        nav(activity, R.id.nav_setting);
        File apps = new File(MainActivity.SDpath, "apps");
        apps.mkdirs();
        tap(activity.findViewById(R.id.button));
        press("修改");
        pick(activity, apps.getPath());
        press("选择该文件夹");
        // The chosen folder is stored as tuiGuangAppPath in the settings preferences.
        assertEquals(apps.getPath(), RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getString("tuiGuangAppPath", null));

        File work = tmp.newFolder("work");
        tap(activity.findViewById(R.id.button7));
        press("修改");
        pick(activity, work.getPath());
        press("选择该文件夹");
        // SDpath changes at once, and a fresh start keeps the new work path and creates the
        // project folder under it.
        assertEquals(work.getPath(), MainActivity.SDpath);
        startFresh();
        assertEquals(work.getPath(), MainActivity.SDpath);
        assertTrue(new File(work, "project").isDirectory());

        // This last tap only has to run without throwing.
        tap(activity.findViewById(R.id.button1));
    }
}
