/*
 * Drives the toolbox's image manager screen end to end: each test unpacks or repacks an image
 * through the screen's buttons and tab spinner, then checks the files written under
 * MainActivity.SDpath, the toast or on-screen text, and any browse intent that follows. The setup
 * opens the screen and builds a small system tree (a build.prop and app/a.apk) that the ext4 tests
 * turn into images. The private helpers share the screen field, and repacking and the tab checks
 * need the unpack tab's state. Every unpack lands in a fresh img_N folder, which unpacked()
 * expects to be the only one.
 */
package com.ef.azjl;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The image manager of the toolbox. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    /**
     * A fresh temporary folder per test holds the source images and the tree, so tests never see
     * each other's inputs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity_zaiTi screen;
    private File tree;

    @Before
    public void openImageManager() throws Exception {
        // The toolbox is reached through the navigation drawer, and grid item 0 is the image
        // manager; item 1 opens the port screen instead.
        MainActivity activity = start();
        nav(activity, R.id.nav_toolbox);
        clickItem((GridView) activity.findViewById(R.id.gridView_toolbox), 0);
        screen = next(activity, Activity_zaiTi.class);
        // The tree is named "system" so that an image built from it unpacks to a system/ folder,
        // which the sparse and dat tests read back from.
        tree = tmp.newFolder("system");
        write(new File(tree, "build.prop"), "ro.product.model=X\n");
        write(new File(tree, "app/a.apk"), "apk");
    }

    private void tab(int index) {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // Selecting a tab only queues work on the main looper, so idling lets the tab's views
        // settle before the caller touches them.
        idle();
    }

    /**
     * Chooses the image through the third browse button and then starts the unpack, so the chosen
     * path is set before unpack is clicked.
     */
    private void unpack(File image) throws Exception {
        screen.findViewById(R.id.liu_lan3).performClick();
        pick(screen, image.getPath());
        screen.findViewById(R.id.unpack).performClick();
        idle();
    }

    /** The one img_N folder that an unpack made. */
    private static File unpacked() {
        // Fails when the img folder is missing (listFiles gives null) or holds more than one
        // folder, so each test may unpack only once.
        File[] folders = new File(MainActivity.SDpath, "img").listFiles();
        assertEquals(1, folders.length);
        return folders[0];
    }

    /**
     * Idling after the spinner selection lets its listener record the repack type before button6
     * reads it; 0 is a boot image, 1 a sparse system.img and 2 a system.new.dat.
     */
    private void repack(int type) throws Exception {
        tab(1);
        ((Spinner) screen.findViewById(R.id.spinner2)).setSelection(type);
        idle();
        screen.findViewById(R.id.button6).performClick();
    }

    @Test
    public void unpacksABootImageAndRepacksTheSameImage() throws Exception {
        byte[] ramdisk = ramdisk("init.rc", "on boot");
        File boot = bootImage(tmp.newFile("boot.img"), "kernel-bytes", ramdisk, "console=ttyS0");
        unpack(boot);
        waitForToast("解包成功!");
        // With the default page size of 2048, the header values are written out as text files
        // (base 10000000, ramdisk_offset 01000000), and a plain boot image yields no dt file.
        File out = unpacked();
        assertEquals("kernel-bytes", read(new File(out, "kernel")));
        assertArrayEquals(ramdisk, Files.readAllBytes(new File(out, "ramdisk.gz").toPath()));
        assertEquals("console=ttyS0", read(new File(out, "cmdline")));
        assertEquals("10000000", read(new File(out, "base")));
        assertEquals("01000000", read(new File(out, "ramdisk_offset")));
        assertEquals("2048", read(new File(out, "pagesize")));
        assertFalse(new File(out, "dt").exists());

        repack(0);
        waitForToast("打包成功!");
        // The repacked image is named after the unpack folder, e.g. img_1 becomes
        // SDpath/img_1.img, and it must match the source byte for byte.
        File repacked = new File(MainActivity.SDpath, out.getName() + ".img");
        assertArrayEquals(Files.readAllBytes(boot.toPath()), Files.readAllBytes(repacked.toPath()));
    }

    @Test
    public void aRamdiskHeaderIsSplitOffAtTheGzipMagic() throws Exception {
        byte[] gzip = ramdisk("init.rc", "on boot");
        // A 512-byte MediaTek header; its size field 0xf101 reads "01f1" in hex, a "1f" on no byte.
        ByteBuffer header = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(0x58881688).putInt(0xf101).put("ROOTFS".getBytes("UTF-8"));
        // The ramdisk part is the 512-byte header followed directly by the gzip stream, so the
        // split has to fall exactly at byte 512.
        ByteBuffer ramdisk = ByteBuffer.allocate(512 + gzip.length).put(header.array()).put(gzip);
        unpack(bootImage(tmp.newFile("boot.img"), "kernel-bytes", ramdisk.array(), ""));
        waitForToast("解包成功!");
        // The gzip part and the header must come out as two separate files, each matching its own
        // bytes.
        assertArrayEquals(gzip, Files.readAllBytes(new File(unpacked(), "ramdisk.gz").toPath()));
        assertArrayEquals(header.array(), Files.readAllBytes(new File(unpacked(), "ramdisk_header").toPath()));
    }

    @Test
    public void aFileThatIsNoBootImageFailsToUnpack() throws Exception {
        // Text where a boot image header should be gives the failure toast instead of an unpack
        // folder.
        unpack(write(tmp.newFile("recovery.img"), "not an image"));
        waitForToast("解包失败!");
    }

    @Test
    public void unpacksASparseSystemImageIntoItsTree() throws Exception {
        File raw = ext4(tree, new File(tmp.getRoot(), "raw.img"), false);
        File sparse = new File(tmp.getRoot(), "system.img");
        // img2simg converts the raw ext4 image into the sparse format that this unpack path
        // accepts.
        sh("img2simg '" + raw + "' '" + sparse + "'");
        unpack(sparse);
        waitForToast("解包成功!");
        File out = unpacked();
        // The unpack keeps the converted raw image as system.ext4.img, identical to the image
        // img2simg started from, and leaves the tmp/system mount point removed.
        assertArrayEquals(Files.readAllBytes(raw.toPath()), Files.readAllBytes(new File(out, "system.ext4.img").toPath()));
        assertEquals("apk", read(new File(out, "system/app/a.apk")));
        assertFalse(new File(out, "tmp/system").exists());
        // A successful unpack then opens a browser on the output folder, passed in the "path"
        // extra.
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(out.getPath(), browse.getStringExtra("path"));
    }

    @Test
    public void aRawImageOrOneThatCannotBeMountedIsNotUnpacked() throws Exception {
        // A raw, unsparsed ext4 image is refused with a note that only sparse images are handled.
        unpack(ext4(tree, new File(tmp.getRoot(), "system.img"), false));
        waitForToast("解包失败!\n注意：本功能是解simg，不是rimg");
        File text = write(new File(tmp.getRoot(), "text.img"), "no file system");
        File sparse = new File(tmp.newFolder("sparse"), "system.img");
        // Padding the text to 1 MB gives img2simg a valid sparse image whose content holds no file
        // system, so the failure happens at mount time instead of at conversion.
        sh("truncate -s 1M '" + text + "' && img2simg '" + text + "' '" + sparse + "'");
        unpack(sparse);
        waitForToast("错误：mount: ");
    }

    @Test
    public void unpacksSystemNewDatAndReportsOnTheScreen() throws Exception {
        File dat = tmp.newFolder("dat");
        // img2sdat splits the raw image into system.new.dat and its transfer list in the dat
        // folder, which unpack then reassembles.
        sh("python3 stubs/toolpack/python/img2sdat.py '" + ext4(tree, new File(tmp.getRoot(), "raw.img"), false) + "' '" + dat + "'");
        unpack(new File(dat, "system.new.dat"));
        // This path reports completion as text on the screen, not as a toast, so the test polls
        // the screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(screen, "完成");
            }
        });
        assertEquals("ro.product.model=X\n", read(new File(unpacked(), "system/build.prop")));
    }

    @Test
    public void repacksToSystemImageAndToSystemNewDat() throws Exception {
        // With nothing unpacked yet, the screen opens with an empty folder name.
        tab(1);
        // The save path is SDpath plus "/" plus the folder name plus ".img"; with no folder name
        // yet it reads SDpath + "/.img".
        assertEquals(MainActivity.SDpath + "/.img", ((TextView) screen.findViewById(R.id.save_path_edit)).getText().toString());
        tab(0);
        File folder = new File(MainActivity.SDpath, "img/img_1");
        // Builds by hand the img_1 layout that an unpack would leave: the system tree plus an 8 MB
        // system.ext4.img for the repack to write into.
        sh("mkdir -p '" + folder + "' && cp -r '" + tree + "' '" + folder + "/system' && truncate -s 8M '" + folder + "/system.ext4.img'");
        repack(1);
        waitForToast("完成,已保存到");
        File mounted = tmp.newFolder("mounted");
        // simg2img turns the sparse output back into a raw image, which is mounted to prove it
        // holds the tree.
        sh("simg2img '" + folder + "/system.img' " + tmp.getRoot() + "/back.img && busybox mount " + tmp.getRoot() + "/back.img '" + mounted + "'");
        assertEquals("apk", read(new File(mounted, "app/a.apk")));

        // Clearing the toast record stops the second wait from matching the first repack's
        // identical message.
        ShadowToast.reset();
        ((Spinner) screen.findViewById(R.id.spinner2)).setSelection(2);
        idle();
        screen.findViewById(R.id.button6).performClick();
        waitForToast("完成,已保存到");
        // The dat repack writes system.new.dat and system.transfer.list into an out folder inside
        // img_1, and sdat2img rebuilds a mountable image from the pair.
        File out = new File(folder, "out");
        sh("python3 stubs/toolpack/python/sdat2img.py '" + out + "/system.transfer.list' '" + out + "/system.new.dat' " + tmp.getRoot() + "/dat.img"
                + " && busybox mount " + tmp.getRoot() + "/dat.img '" + tmp.newFolder("dat") + "'");
        assertEquals("ro.product.model=X\n", read(new File(tmp.getRoot(), "dat/build.prop")));
    }

    @Test
    public void mountsExtractsAndUnmountsAnImage() throws Exception {
        File image = ext4(tree, new File(tmp.getRoot(), "vendor.img"), false);
        tab(2);
        // The mount tab's menu is the first child of its layout; items 1, 2 and 3 mount, extract
        // and unmount.
        ListView menu = (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.layout)).getChildAt(0);
        clickItem(menu, 1);
        pick(screen, write(new File(tmp.getRoot(), "readme.img"), "text").getPath());
        // Mounting a text file shows the mount error as the dialog's message.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("错误：mount: "));
        clickItem(menu, 1);
        pick(screen, image.getPath());
        // A successful mount goes to SDpath/img_mount, a dialog offers "好", and a browser opens on
        // that folder.
        File mount = new File(MainActivity.SDpath, "img_mount");
        assertTrue(shows(dialog().getWindow().getDecorView(), "好"));
        assertEquals("apk", read(new File(mount, "app/a.apk")));
        assertEquals(mount.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("path"));

        clickItem(menu, 2);
        pick(screen, image.getPath());
        // Extraction writes into a folder beside the image, named after it without ".img", so
        // vendor.img becomes vendor.
        File extracted = new File(tmp.getRoot(), "vendor");
        assertEquals("apk", read(new File(extracted, "app/a.apk")));
        assertEquals(extracted.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("path"));

        clickItem(menu, 3);
        assertEquals("完成", ShadowToast.getTextOfLatestToast());
        // Unmounting leaves img_mount in place but empty.
        assertEquals(0, mount.list().length);
    }
}
