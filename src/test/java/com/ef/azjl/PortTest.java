/*
 * Tests the 一键移植 screen: a ROM port merges an official (base) zip with a port (sample) zip into
 * SDpath/rom_atuo.zip, and a recovery port builds new.img from an official boot image and a
 * third-party recovery. rom() builds the input zips, port() feeds two zips and a port type through
 * the screen's controls, and entry() reads a file back out of the result. Each port runs in the
 * background, so tests wait for a toast or on-screen text before checking the output.
 */
package com.ef.azjl;

import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.widget.GridView;
import android.widget.Spinner;

import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.fragment.Fragment_auto_rec;
import com.ef.azjl.utils.imgTool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static com.ef.azjl.App.*;
import static org.junit.Assert.*;

/** 一键移植: ROM port and recovery port. */
@RunWith(RobolectricTestRunner.class)
public class PortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity_zaiTi screen;

    @Before
    public void openPort() throws Exception {
        MainActivity activity = start();
        nav(activity, R.id.nav_toolbox);
        // Grid item 1 of the toolbox opens the port screen.
        clickItem((GridView) activity.findViewById(R.id.gridView_toolbox), 1);
        screen = next(activity, Activity_zaiTi.class);
        // Reports 1,048,576 blocks each for total, free and available space on external storage
        // whenever the port code asks how much space there is.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    private File rom(String name, String kernel, String model, String lib) throws Exception {
        // Each test zip holds a boot image whose ramdisk file "init" and cmdline both carry the
        // zip's name, a build.prop naming the model, a hw library named by lib and a firmware file
        // holding the model.
        return zip(tmp.newFile(name), "boot.img", bootImage(tmp.newFile(), kernel, ramdisk("init", name), name),
                "system/build.prop", "ro.product.model=" + model + "\n", "system/lib/hw/" + lib, lib,
                "system/etc/firmware/fw", model);
    }

    private void port(File base, File sample, int type) throws Exception {
        // The first browse button picks the official zip and the second the port zip, and the
        // spinner picks the port type before button5 starts it.
        screen.findViewById(R.id.liu_lan1).performClick();
        pick(screen, base.getPath());
        screen.findViewById(R.id.liu_lan2).performClick();
        pick(screen, sample.getPath());
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(type);
        tap(screen.findViewById(R.id.button5));
    }

    private static byte[] entry(ZipFile zip, String name) throws Exception {
        InputStream in = zip.getInputStream(zip.getEntry(name));
        // Reads the whole entry into memory, for comparing with expected bytes.
        byte[] data = imgTool.readFully(in);
        in.close();
        return data;
    }

    @Test
    public void genericPortTakesTheOfficialDevicePartsAndKernel() throws Exception {
        // Type 3 keeps the official zip's hw libraries and kernel but the port zip's build.prop
        // and ramdisk.
        port(rom("base.zip", "base-kernel", "Base", "base.so"), rom("port.zip", "port-kernel", "Port", "port.so"), 3);
        waitForToast("移植完成，已打包到azjl目录下的rom_atuo.zip");
        ZipFile zip = new ZipFile(new File(MainActivity.SDpath, "rom_atuo.zip"));
        assertNotNull(zip.getEntry("system/lib/hw/base.so"));
        assertNull(zip.getEntry("system/lib/hw/port.so"));
        assertEquals("ro.product.model=Port\n", new String(entry(zip, "system/build.prop"), "UTF-8"));
        // The expected boot image pairs the base kernel with the port ramdisk and cmdline
        // ("port.zip"), built the same way rom() builds it.
        File expected = bootImage(tmp.newFile(), "base-kernel", ramdisk("init", "port.zip"), "port.zip");
        assertArrayEquals(imgTool.readFully(expected), entry(zip, "boot.img"));
        // The unpacked sample folder is removed once the zip is packed.
        assertFalse(new File(MainActivity.SDpath, "rom_sample").exists());
    }

    @Test
    public void namedSystemPortPacksTheOfficialBuildPropIntoSystemNewDat() throws Exception {
        File system = tmp.newFolder("port");
        write(new File(system, "build.prop"), "ro.product.model=Port\n");
        File dat = tmp.newFolder("dat");
        // img2sdat turns the port system into the system.new.dat and transfer list that the port
        // zip carries in place of a system folder.
        sh("python3 stubs/toolpack/python/img2sdat.py '" + ext4(system, new File(dat, "system.img"), false) + "' '" + dat + "'");
        port(rom("base.zip", "base-kernel", "Base", "base.so"), zip(tmp.newFile("port.zip"), "boot.img", "boot",
                "system.new.dat", new File(dat, "system.new.dat"), "system.transfer.list", new File(dat, "system.transfer.list")), 1);
        waitForToast("移植完成");
        File out = new File(MainActivity.SDpath, "rom_atuo.zip");
        // The working tmp folder must not end up in the output zip.
        assertNull(new ZipFile(out).getEntry("tmp/"));
        File back = tmp.newFolder("back");
        sh("unzip -o '" + out + "' system.new.dat system.transfer.list -d '" + back + "' && python3 stubs/toolpack/python/sdat2img.py '"
                + back + "/system.transfer.list' '" + back + "/system.new.dat' '" + back + "/back.img' && busybox mount '" + back + "/back.img' '" + back + "'");
        // Rebuilding the image from the output's dat pair shows that its build.prop is the
        // official one, with model Base.
        assertEquals("ro.product.model=Base\n", read(new File(back, "build.prop")));
    }

    @Test
    public void aNamedPortStopsWhenTheOfficialBuildPropIsMissing() throws Exception {
        // The official zip here has no system/build.prop, so type 0 stops before any output zip is
        // written.
        port(zip(tmp.newFile("base.zip"), "boot.img", "boot", "system/lib/hw/base.so", "base.so"),
                rom("port.zip", "k", "Port", "port.so"), 0);
        waitForToast("官方包build.prop读取失败");
        assertFalse(new File(MainActivity.SDpath, "rom_atuo.zip").exists());
    }

    @Test
    public void aPortWhoseZipCannotBeReadStops() throws Exception {
        port(rom("base.zip", "k", "Base", "base.so"), write(tmp.newFile("port.zip"), "not a zip"), 3);
        waitForToast("解压错误");
        // Waiting a second and idling again shows that no later toast replaces the unzip error.
        Thread.sleep(1000);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解压错误"));
        assertFalse(new File(MainActivity.SDpath, "rom_atuo.zip").exists());
    }

    @Test
    public void recoveryPortTakesTheOfficialKernelAndFstab() throws Exception {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        ((Spinner) screen.findViewById(R.id.spinner3)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spinner4)).setSelection(1);
        File official = bootImage(tmp.newFile("official.img"), "official-kernel",
                ramdisk("etc", null, "etc/recovery.fstab", "/system ext4 /dev/block/official"), "");
        File third = bootImage(tmp.newFile("twrp.img"), "twrp-kernel",
                ramdisk("etc", null, "etc/recovery.fstab", "/system ext4 /dev/block/other", "sbin", null, "sbin/recovery", "twrp"), "");
        screen.findViewById(R.id.button10).performClick();
        pick(screen, official.getPath());
        screen.findViewById(R.id.button11).performClick();
        pick(screen, third.getPath());
        tap(screen.findViewById(R.id.button12));
        final String done = "移植完成，已保存到 " + MainActivity.SDpath + "/new.img";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(screen, done);
            }
        });
        File out = tmp.newFolder("out");
        imgTool tool = new imgTool();
        // The test expects Unpack to return 1 for the new image, then expands the ramdisk into
        // ram_disk to read its files.
        assertEquals(1, tool.Unpack(MainActivity.SDpath + "/new.img", out.getPath()));
        tool.unRamdisk(out.getPath());
        assertEquals("official-kernel", read(new File(out, "kernel")));
        assertEquals("/system ext4 /dev/block/official", read(new File(out, "ram_disk/etc/recovery.fstab")));
        // The result combines the official kernel and fstab with the third-party recovery binary.
        assertEquals("twrp", read(new File(out, "ram_disk/sbin/recovery")));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting until the recovery fragment stops running keeps its background work from
                // outliving the test.
                return !running(Fragment_auto_rec.class);
            }
        });
    }
}
