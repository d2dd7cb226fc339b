/*
 * Drives MainActivity on Robolectric to create, import, load, close and delete ROM projects. Each
 * test checks the static MainActivity.ROMpath, the project folders under SDpath/project and the
 * texts on screen. importRom is the shared path for a new project: it fills the new-project dialog
 * and picks the ROM zip. The import does not finish within that click, so callers poll with
 * waitFor until the info screen shows. When no project is loaded, ROMpath holds SDpath/project/
 * with a trailing slash.
 */
package com.ef.azjl;

import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.fragment.Fragment_rom;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;

/** New project and import; load, close and delete; project info. */
@RunWith(RobolectricTestRunner.class)
public class RomProjectTest {
    /**
     * A fresh folder for each test holds the ROM zips, the system tree and the sdat output, and is
     * removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The info screen is expected to show these version and model values as 安卓版本：9 and 机型：小米6.
     */
    private static final String PROP = "ro.build.version.release=9\nro.product.model=小米6\n";

    /**
     * The note is always 备注一, so every info text checked below carries that same note.
     */
    private void importRom(final MainActivity activity, String name, File rom) throws Exception {
        activity.findViewById(R.id.button3).performClick();
        // Idling lets the dialog be shown before its fields are looked up.
        idle();
        ((EditText) dialog().findViewById(R.id.editText4)).setText(name);
        ((EditText) dialog().findViewById(R.id.editText5)).setText("备注一");
        // Confirming the dialog leads on to a file picker, where the zip path is chosen.
        press("新建");
        pick(activity, rom.getPath());
    }

    private static void waitForScreen(final MainActivity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    @Test
    public void importOpensTheProjectWithItsInfo() throws Exception {
        MainActivity activity = start();
        // boot.img plus system/build.prop is enough for the zip to count as a ROM and for version
        // and model to be read from PROP.
        importRom(activity, "p1", zip(tmp.newFile("rom.zip"), "boot.img", "boot", "system/build.prop", PROP));
        waitForScreen(activity, "基本信息");
        idle();
        // A loaded project's path is SDpath/project/<name>, with no trailing slash.
        assertEquals(MainActivity.SDpath + "/project/p1", MainActivity.ROMpath);
        assertTrue(shows(activity, "工程名：p1\n备注：备注一\n安卓版本：9\n机型：小米6"));
        // The Android version is also kept in a shared-preferences file named after the project.
        assertEquals("9", activity.getSharedPreferences("p1", 0).getString("version", null));
        // The test ends only once the helper no longer reports Fragment_rom as running, so no
        // import work is left at teardown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !running(Fragment_rom.class);
            }
        });
    }

    @Test
    public void importOfSystemNewDatMountsItsTree() throws Exception {
        MainActivity activity = start();
        File sys = tmp.newFolder("system");
        write(new File(sys, "build.prop"), PROP);
        write(new File(sys, "app/a.apk"), "apk");
        // ext4 turns the folder into system.img, and img2sdat.py turns that into system.new.dat
        // plus system.transfer.list, which the import must mount back into a tree.
        File image = ext4(sys, new File(tmp.getRoot(), "system.img"), false);
        File dat = tmp.newFolder("dat");
        sh("python3 stubs/toolpack/python/img2sdat.py '" + image + "' '" + dat + "'");
        importRom(activity, "p2", zip(tmp.newFile("rom.zip"), "boot.img", "boot",
                "system.new.dat", new File(dat, "system.new.dat"), "system.transfer.list", new File(dat, "system.transfer.list")));
        waitForScreen(activity, "基本信息");
        // The image's files land in the project's system folder, so a.apk reads back as apk.
        assertEquals("apk", read(new File(MainActivity.ROMpath, "system/app/a.apk")));
        // The temporary mount point tmp/system must be gone after the import.
        assertFalse(new File(MainActivity.ROMpath, "tmp/system").exists());
        assertTrue(shows(activity, "工程名：p2\n备注：备注一\n安卓版本：9\n机型：小米6"));
    }

    @Test
    public void failedImportIsUndoneAndTheNextImportGoesToItsOwnFolder() throws Exception {
        MainActivity activity = start();
        // A zip holding only readme.txt is refused as not a ROM.
        importRom(activity, "bad", zip(tmp.newFile("notrom.zip"), "readme.txt", "x"));
        waitForToast("请不要导入非ROM！");
        // The half-made folder is removed and ROMpath goes back to the trailing-slash value, so
        // the good import below is not placed under bad.
        assertFalse(new File(MainActivity.SDpath, "project/bad").exists());
        assertEquals(MainActivity.SDpath + "/project/", MainActivity.ROMpath);
        importRom(activity, "good", zip(tmp.newFile("rom.zip"), "boot.img", "boot"));
        waitForScreen(activity, "基本信息");
        assertTrue(new File(MainActivity.SDpath, "project/good/boot.img").exists());
    }

    @Test
    public void loadCloseReopenAndDeleteProjects() throws Exception {
        MainActivity activity = start();
        // A bare folder under project is enough to be listed as a project.
        new File(MainActivity.SDpath, "project/a").mkdirs();
        nav(activity, R.id.nav_rom);
        clickItem((ListView) activity.findViewById(R.id.listView2), 0);
        press("是");
        assertEquals(MainActivity.SDpath + "/project/a", MainActivity.ROMpath);
        assertTrue(shows(activity, "更多功能"));
        // Back from another screen, the close item shows again.
        controller.pause().stop().restart().resume();
        // Idling lets the work posted by the restart run before the toolbar menu is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.close_project).isVisible());

        // The loaded project opens again at the next start.
        MainActivity again = startFresh();
        assertEquals(MainActivity.SDpath + "/project/a", MainActivity.ROMpath);
        assertTrue(shows(again, "更多功能"));

        // Closing it lets another project load.
        closeProject(again);
        assertEquals(MainActivity.SDpath + "/project/", MainActivity.ROMpath);
        new File(MainActivity.SDpath, "project/b").mkdirs();
        nav(again, R.id.nav_rom);
        ListView list = (ListView) again.findViewById(R.id.listView2);
        // The test does not fix the list order of a and b, so b's row is found from its name, and
        // a then sits at the other row, 1 - b.
        int b = "b".equals(((Map<?, ?>) list.getItemAtPosition(0)).get("name")) ? 0 : 1;
        clickItem(list, b);
        press("是");
        assertEquals(MainActivity.SDpath + "/project/b", MainActivity.ROMpath);

        closeProject(again);
        Fragment_rom rom = (Fragment_rom) again.getFragmentManager().findFragmentById(R.id.layout);
        final int a = 1 - b;
        // The overridden getMenuInfo hands Fragment_rom row a, and item id 2 leads to the delete
        // dialog confirmed below.
        rom.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, a, a);
            }
        });
        press("删除");
        assertEquals("已删除！", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(MainActivity.SDpath, "project/a").exists());
        // Only b is still listed after the delete.
        assertEquals(1, ((ListView) again.findViewById(R.id.listView2)).getCount());
    }

    /**
     * The close item is clicked through the activity's shadow, then idling lets ROMpath and the
     * list update before callers assert.
     */
    private static void closeProject(MainActivity activity) {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.close_project);
        idle();
    }
}
