/*
 * Builds a flashable ROM by carrying device-specific parts of a base ROM zip over into a sample
 * ROM zip, then zipping the result. The two zip paths come back from FileDialog through setPath.
 * The start button runs a worker thread that clears old work folders and calls yiZhi, which
 * extracts both zips and copies firmware, modules, key maps and missing libraries. The worker then
 * applies the branch picked in the spinner and finally calls packRom. Every stage uses fixed
 * folders under MainActivity.SDpath (rom_base, rom_sample, img/temp_1, img/temp_2) and the output
 * rom_atuo.zip, so each stage depends on the layout the previous one left behind.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.ef.azjl.utils.Tool;
import com.ef.azjl.utils.imgTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * The fragment is the click listener for its three buttons and the listener for FileDialog, so
 * each chosen path comes back through setPath with the tag that was passed to getInstance.
 */
public class Fragment_auto_rom extends Fragment implements View.OnClickListener, FileDialog.pathListener {

    /**
     * Path of the base ROM zip, set by setPath with tag 1 and read in yiZhi; while it is empty,
     * the start button only shows a toast.
     */
    EditText romBase;
    Button liuLan1;
    /**
     * Path of the sample ROM zip, set with tag 2; its extracted tree is the one that gets modified
     * and packed.
     */
    EditText romSample;
    Button liuLan2;
    /**
     * Start button; its click checks that both paths are filled and then launches the worker
     * thread.
     */
    Button button5;
    /**
     * The text of the selected item is compared with four fixed strings to choose the build.prop
     * and boot handling in the worker; any other text skips all four branches.
     */
    Spinner spinner;
    Spinner platform;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_rom, container, false);

        romBase = (EditText) view.findViewById(R.id.rom_base);
        liuLan1 = (Button) view.findViewById(R.id.liu_lan1);
        romSample = (EditText) view.findViewById(R.id.rom_sample);
        liuLan2 = (Button) view.findViewById(R.id.liu_lan2);
        button5 = (Button) view.findViewById(R.id.button5);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        platform = (Spinner) view.findViewById(R.id.platform);

        liuLan1.setOnClickListener(this);
        liuLan2.setOnClickListener(this);
        button5.setOnClickListener(this);

        // Both spinners start on their first item, and the second argument asks for the change to
        // be animated.
        spinner.setSelection(0, true);
        platform.setSelection(0, true);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.liu_lan1:
                // Tag 1 sends the picked path to romBase through setPath; tag 2 below sends it to
                // romSample.
                FileDialog.getInstance("请选择官方包!", this, 1).show(getFragmentManager(), "dialog");
                break;
            case R.id.liu_lan2:
                FileDialog.getInstance("请选择移植包!", this, 2).show(getFragmentManager(), "dialog");
                break;
            case R.id.button5:
                // Only empty text is rejected here. A path that does not exist passes this check
                // and fails later inside yiZhi, where the ZipFile or the extraction throws and the
                // error toast is shown.
                if ("".equals(romBase.getText().toString())) {
                    Toast.makeText(getActivity(), "请选择官方包", Toast.LENGTH_SHORT).show();
                } else if ("".equals(romSample.getText().toString())) {
                    Toast.makeText(getActivity(), "请选择移植包", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog cannot be cancelled, so the user cannot leave it while the worker
                    // runs; each exit of the worker dismisses it.
                    final ProgressDialog pd = ProgressDialog.show(getActivity(), null, "正在解压ROM...", false, false);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The worker needs its own Looper because this code and yiZhi show
                            // Toasts from this thread. Looper.loop at each exit then runs the
                            // queue that displays them, and it does not return, so the thread
                            // stays alive after the work is done.
                            Looper.prepare();
                            // Leftovers from an earlier run are removed first, so extraction
                            // starts from empty folders and stale files cannot mix with the new
                            // ROMs.
                            if (new File(MainActivity.SDpath + "/rom_sample").exists()) {
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample");
                            }
                            if (new File(MainActivity.SDpath + "/rom_base").exists()) {
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_base");
                            }
                            if (!yiZhi(pd)) {
                                // yiZhi has reported the failure and dismissed the dialog.
                                Looper.loop();
                                return;
                            }
                            // Stays null if the base's system/build.prop cannot be opened or read;
                            // the check below depends on that.
                            StringBuffer buffer = null;
                            try {
                                final BufferedReader reader = new BufferedReader(new FileReader(
                                        MainActivity.SDpath + "/rom_base/system/build.prop"));
                                buffer = new StringBuffer();
                                String tmp = null;
                                // readLine strips line endings, so each line gets a newline back.
                                // The text is later written out in full, which means the base's
                                // properties replace the sample's.
                                while ((tmp = reader.readLine()) != null) {
                                    buffer.append(tmp + "\n");
                                }
                                reader.close();
                            } catch (FileNotFoundException e) {

                            } catch (IOException e) {

                            }
                            // The three named branches below build the sample's build.prop from
                            // the base's, so without it they stop here.
                            if (buffer == null && !"通用".equals(spinner.getSelectedItem().toString())) {
                                pd.dismiss();
                                Toast.makeText(getActivity(), "官方包build.prop读取失败", Toast.LENGTH_SHORT).show();
                                Looper.loop();
                                return;
                            }

                            // This branch appends extra properties to the base's build.prop,
                            // writes the result over the sample's, and replaces the sample's
                            // boot.img with the base's. An IOException skips the remaining steps
                            // silently, and packing still goes ahead.
                            if ("乐蛙OS".equals(spinner.getSelectedItem().toString())) {
                                buffer.append("\n");
                                buffer.append("ro.error.receiver.system.apps=com.lewa.fc\n");
                                buffer.append("ro.error.receiver.default=com.lewa.fc\n");
                                buffer.append("persist.sys.notif-speaker=1\n");
                                buffer.append("persist.sys.ring-speaker=1\n");
                                buffer.append("persist.sys.alarm-speaker=1\n");
                                buffer.append("ro.lewa.swapper.flash_swappiness=99\n");
                                buffer.append("ro.lewa.swapper.sd_swappiness=60\n");
                                buffer.append("ro.lewa.swapper.part_path=/dev/block/mmcblk0p3\n");
                                new File(MainActivity.SDpath + "/rom_sample/system/build.prop").delete();
                                FileWriter writer;
                                try {
                                    writer = new FileWriter(MainActivity.SDpath + "/rom_sample/system/build.prop");
                                    writer.write(buffer.toString());
                                    writer.close();
                                    // The boot image is copied only after build.prop has been
                                    // written, so if writing throws, the sample keeps its own
                                    // boot.img.
                                    new File(MainActivity.SDpath + "/rom_sample/boot.img").delete();
                                    Tool.copyFile(MainActivity.SDpath + "/rom_base/boot.img",
                                            MainActivity.SDpath + "/rom_sample/boot.img");
                                } catch (IOException e) {

                                }

                            } else if ("MIUI".equals(spinner.getSelectedItem().toString())) {
                                // This branch writes the base's build.prop unchanged over the
                                // sample's and takes the base's boot.img, with the same silent
                                // handling of IOException.
                                new File(MainActivity.SDpath + "/rom_sample/system/build.prop").delete();
                                FileWriter writer;
                                try {
                                    writer = new FileWriter(MainActivity.SDpath + "/rom_sample/system/build.prop");
                                    writer.write(buffer.toString());
                                    writer.close();
                                    new File(MainActivity.SDpath + "/rom_sample/boot.img").delete();
                                    Tool.copyFile(MainActivity.SDpath + "/rom_base/boot.img",
                                            MainActivity.SDpath + "/rom_sample/boot.img");
                                } catch (IOException e) {

                                }

                            } else if ("百度云OS".equals(spinner.getSelectedItem().toString())) {
                                // Same steps as the first branch with a different set of appended
                                // properties. Here an IOException dismisses the dialog and shows
                                // an error toast, but the code still falls through to cleanup and
                                // packing.
                                buffer.append("\n");
                                buffer.append("ro.baidu.build.hardware.version=1.0\n");
                                buffer.append("ro.baidu.build.software=yi_3.0\n");
                                buffer.append("ro.baidu.build.version.release=2.1\n");
                                buffer.append("ro.product.manufacturer=Baidu\n");
                                buffer.append("persist.sys.emmc=/mnt/sdcard2\n");
                                buffer.append("ro.config.notification_sound=Ding.mp3\n");
                                buffer.append("ro.config.ringtone=Echo.mp3\n");
                                buffer.append("ro.config.alarm_alert=alarm.mp3\n");
                                new File(MainActivity.SDpath + "/rom_sample/system/build.prop").delete();
                                FileWriter writer;
                                try {
                                    writer = new FileWriter(MainActivity.SDpath + "/rom_sample/system/build.prop");
                                    writer.write(buffer.toString());
                                    writer.close();
                                    new File(MainActivity.SDpath + "/rom_sample/boot.img").delete();
                                    Tool.copyFile(MainActivity.SDpath + "/rom_base/boot.img",
                                            MainActivity.SDpath + "/rom_sample/boot.img");
                                } catch (IOException e) {
                                    pd.dismiss();
                                    Toast.makeText(getActivity(), "发生错误", Toast.LENGTH_SHORT).show();
                                }
                            } else if ("通用".equals(spinner.getSelectedItem().toString())) {
                                // This branch does not use build.prop. It replaces the sample's
                                // whole hardware-library, bluetooth, permission and wifi folders
                                // with the base's copies, and swaps the kernel inside the sample's
                                // boot image.
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/lib/hw");
                                Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/lib/hw",
                                        MainActivity.SDpath + "/rom_sample/system/lib/hw");
                                // lib64/hw is handled only when the base has it; otherwise the
                                // sample's lib64/hw is left as it is.
                                if (new File(MainActivity.SDpath + "/rom_base/system/lib64/hw").exists()) {
                                    Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/lib64/hw");
                                    Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/lib64/hw",
                                            MainActivity.SDpath + "/rom_sample/system/lib64/hw");
                                }
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/etc/bluetooth");
                                Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/etc/bluetooth",
                                        MainActivity.SDpath + "/rom_sample/system/etc/bluetooth");
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/etc/permissions");
                                Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/etc/permissions",
                                        MainActivity.SDpath + "/rom_sample/system/etc/permissions");
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/etc/wifi");
                                Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/etc/wifi",
                                        MainActivity.SDpath + "/rom_sample/system/etc/wifi");

                                // Both boot images are unpacked into separate folders so that only
                                // the kernel, and dt when present, move from base to sample. Every
                                // other unpacked part of the sample stays in temp_2 and goes back
                                // into the repacked image.
                                imgTool imgUtil = new imgTool();
                                imgUtil.Unpack(MainActivity.SDpath + "/rom_base/boot.img", MainActivity.SDpath + "/img/temp_1");
                                imgUtil.Unpack(MainActivity.SDpath + "/rom_sample/boot.img", MainActivity.SDpath + "/img/temp_2");
                                new File(MainActivity.SDpath + "/img/temp_2/kernel").delete();
                                Tool.copyFile(MainActivity.SDpath + "/img/temp_1/kernel",
                                        MainActivity.SDpath + "/img/temp_2/kernel");
                                // dt is copied only when the base's boot image produced one;
                                // otherwise the sample's own dt, if any, is kept.
                                if (new File(MainActivity.SDpath + "/img/temp_1/dt").exists()) {
                                    new File(MainActivity.SDpath + "/img/temp_2/dt").delete();
                                    Tool.copyFile(MainActivity.SDpath + "/img/temp_1/dt",
                                            MainActivity.SDpath + "/img/temp_2/dt");
                                }
                                Tool.deleteDirectory(MainActivity.SDpath + "/img/temp_1");
                                // The old image is removed before Repack writes the new one to the
                                // same path. temp_2 is deleted only after the repacked image
                                // exists.
                                new File(MainActivity.SDpath + "/rom_sample/boot.img").delete();
                                imgUtil.Repack(MainActivity.SDpath + "/img/temp_2", MainActivity.SDpath + "/rom_sample/boot.img");
                                Tool.deleteDirectory(MainActivity.SDpath + "/img/temp_2");
                            }
                            // All branches have finished copying from the base tree, so it is
                            // deleted before packing, which frees storage for the zip.
                            Tool.deleteDirectory(MainActivity.SDpath + "/rom_base");
                            // On success only the packed zip remains. On failure rom_sample is
                            // kept so the ported tree can still be used, and the toast says where
                            // it is.
                            if (packRom()) {
                                Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample");
                                Toast.makeText(getActivity(), "移植完成，已打包到azjl目录下的rom_atuo.zip",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "打包失败,移植后的rom在azjl目录下的rom_sample",
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Runs after both outcomes of packRom; the early exits above dismiss
                            // the dialog themselves.
                            pd.dismiss();
                            Looper.loop();
                        }
                    }).start();
                }
                break;
        }

    }

    /**
     * Writes rom_sample into rom_atuo.zip and returns whether that worked. For a block-based
     * sample, one that shipped system.new.dat, it first rebuilds system.img from the edited system
     * folder and converts it back with img2sdat, then leaves the system folder and the
     * intermediate image out of the zip. For a file-based sample it zips the folder as it is,
     * after a free-space check.
     */
    private boolean packRom() {
        // The zip from an earlier run is removed so that each run starts a new archive.
        File file = new File(MainActivity.SDpath + "/rom_atuo.zip");
        if (file.exists()) {
            file.delete();
        }
        boolean result = false;
        // The sample's original system.new.dat is still present here, because yiZhi only converted
        // it to system.ext4.img and left it in place.
        if (new File(MainActivity.SDpath + "/rom_sample", "system.new.dat").exists()) {
            imgTool imgTool = new imgTool();
            // The image made by sdat2img in yiZhi is used only for its size. Its length in bytes
            // becomes the -l size, so the rebuilt image matches the original: a 1610612736-byte
            // system.ext4.img yields "-l 1610612736".
            File rimg = new File(MainActivity.SDpath + "/rom_sample/" + "system.ext4.img");
            // The commands cd into rom_sample so the relative names resolve. file_contexts in the
            // sample's root supplies the SELinux contexts, -s writes a sparse image, -a system
            // sets the mount point, -T 0 sets fixed file times, and system/ is the source folder.
            String[] command = {
                    "cd " + MainActivity.SDpath + "/rom_sample",
                    "make_ext4fs -T 0 -S file_contexts -l " + rimg.length() + " -s -a system " +
                            "system.img system/" };
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand(command, false);
            // A nonzero exit code means building the image failed; the partial system.img is
            // deleted, and the caller then keeps rom_sample in place.
            if (commandResult.result != 0) {
                new File(MainActivity.SDpath + "/rom_sample", "system.img").delete();
                return false;
            }
            // The old block files are removed before img2sdat writes new ones into the same
            // folder, so the zip holds only the set built from the edited system folder.
            new File(MainActivity.SDpath + "/rom_sample", "system.new.dat").delete();
            new File(MainActivity.SDpath + "/rom_sample", "system.patch.dat").delete();
            new File(MainActivity.SDpath + "/rom_sample", "system.transfer.list").delete();
            // img2sdat writes the new transfer list and data files into rom_sample; system.img is
            // deleted afterwards so it is not zipped.
            imgTool.img2sdat(MainActivity.SDpath + "/rom_sample/system.img", MainActivity.SDpath + "/rom_sample");
            new File(MainActivity.SDpath + "/rom_sample", "system.img").delete();
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(MainActivity.SDpath + "/rom_atuo.zip");
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                // Top-level files are collected and added in one addFiles call, and each top-level
                // folder is added whole with addFolder. The system folder and system.ext4.img are
                // skipped because their content is now in the new dat files.
                ArrayList<File> files = new ArrayList<File>();
                String[] fileName = new File(MainActivity.SDpath + "/rom_sample").list();
                for (int i = 0; i < fileName.length; i++) {
                    File tmp = new File(MainActivity.SDpath + "/rom_sample", fileName[i]);
                    if (tmp.isFile()) {
                        if (!tmp.getName().equals("system.ext4.img")) {
                            files.add(tmp);
                        }
                    } else {
                        if (!tmp.getName().equals("system")) {
                            zipFile.addFolder(tmp, parameters);
                        }
                    }
                }
                zipFile.addFiles(files, parameters);
                result = true;
            } catch (ZipException e1) {
                result = false;
            }
        } else {
            // Only this file-based path checks free space: when Tool.getSDFreeSize reports under
            // 200, false is returned and nothing is zipped.
            if (Tool.getSDFreeSize() < 200) {
                result = false;
            } else {
                ZipFile zipFile;
                try {
                    zipFile = new ZipFile(MainActivity.SDpath + "/rom_atuo.zip");
                    ZipParameters parameters = new ZipParameters();
                    parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                    ArrayList<File> files = new ArrayList<File>();
                    // Here every top-level entry is zipped, including the system folder, which
                    // holds the ROM's system content directly.
                    String[] fileName = new File(MainActivity.SDpath + "/rom_sample").list();
                    for (int i = 0; i < fileName.length; i++) {
                        File tmp = new File(MainActivity.SDpath + "/rom_sample", fileName[i]);
                        if (tmp.isFile()) {
                            files.add(tmp);
                        } else {
                            zipFile.addFolder(tmp, parameters);
                        }
                    }
                    zipFile.addFiles(files, parameters);
                    result = true;
                } catch (ZipException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Extracts both zips, turns any block-based system into a plain system folder, and copies base
     * parts into the sample. On failure it shows a toast, dismisses pd and returns false, so the
     * caller only has to stop. Any exception, from a bad zip path to a missing folder, ends in the
     * catch at the end.
     */
    public boolean yiZhi(final ProgressDialog pd) {
        try {
            // The base is extracted before the sample; if the sample then fails, the base tree
            // stays until the next run deletes it at the start.
            ZipFile zipFile1 = new ZipFile(romBase.getText().toString());
            extractInto(zipFile1, MainActivity.SDpath + "/rom_base");
            ZipFile zipFile2 = new ZipFile(romSample.getText().toString());
            extractInto(zipFile2, MainActivity.SDpath + "/rom_sample");
            // A ROM that ships system.new.dat has no system folder in the zip, so its content is
            // rebuilt: sdat2img turns the transfer list and the data file into system.ext4.img.
            if (new File(MainActivity.SDpath + "/rom_base", "system.new.dat").exists()) {
                if (!Tool.sdat2img(MainActivity.SDpath + "/rom_base/system.transfer.list",
                        MainActivity.SDpath + "/rom_base/system.new.dat",
                        MainActivity.SDpath + "/rom_base/system.ext4.img")) {
                    Toast.makeText(getActivity(), "system.new.dat解包失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    // On failure this returns false, and run() stops there.
                    return false;
                }
                // system is created empty as the final location, and tmp/system serves as a mount
                // point. The image is mounted there and then copied with cp -rf into system's
                // parent folder, which yields rom_base/system.
                File system = new File(MainActivity.SDpath + "/rom_base/system");
                system.mkdirs();
                File system_new = new File(MainActivity.SDpath + "/rom_base/tmp/system");
                system_new.mkdirs();
                // Mounting goes through the busybox binary in the app's files folder, which the cd
                // makes reachable as ./busybox.
                String[] comm = {
                        "cd " + getActivity().getFilesDir().getPath(),
                        "./busybox mount " + MainActivity.SDpath + "/rom_base/system.ext4.img "
                                + system_new.getPath() };
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand(comm, true);
                if (commandResult.result != 0) {
                    Toast.makeText(getActivity(), "system.img挂载失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    return false;
                }
                // cp runs before the cd and the unmount, so the copy uses absolute paths. The exit
                // code of this batch is not checked, so a failed copy only shows up later as
                // missing folders.
                String[] comm_ = {
                        "cp -rf " + system_new.getPath() + " " + system.getParent(),
                        comm[0], "./busybox umount " + system_new.getPath() };
                commandResult = ShellUtils.execCommand(comm_, true);
                // delete removes only an empty folder, so this works only once the unmount has
                // left the mount point empty.
                system_new.delete();
            }
            // Same conversion for the sample, whose system folder is the one that gets edited and
            // later repacked by packRom.
            if (new File(MainActivity.SDpath + "/rom_sample", "system.new.dat").exists()) {
                if (!Tool.sdat2img(MainActivity.SDpath + "/rom_sample/system.transfer.list",
                        MainActivity.SDpath + "/rom_sample/system.new.dat",
                        MainActivity.SDpath + "/rom_sample/system.ext4.img")) {
                    Toast.makeText(getActivity(), "system.new.dat解包失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    return false;
                }
                File system = new File(MainActivity.SDpath + "/rom_sample/system");
                system.mkdirs();
                File system_new = new File(MainActivity.SDpath + "/rom_sample/tmp/system");
                system_new.mkdirs();
                String[] comm = {
                        "cd " + getActivity().getFilesDir().getPath(),
                        "./busybox mount " + MainActivity.SDpath + "/rom_sample/system.ext4.img "
                                + system_new.getPath() };
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand(comm, true);
                if (commandResult.result != 0) {
                    Toast.makeText(getActivity(), "system.img挂载失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    return false;
                }
                String[] comm_ = {
                        "cp -rf " + system_new.getPath() + " " + system.getParent(),
                        comm[0], "./busybox umount " + system_new.getPath() };
                commandResult = ShellUtils.execCommand(comm_, true);
                system_new.delete();
                // The emptied tmp folder goes too, so that packRom does not zip it.
                system_new.getParentFile().delete();
            }
            // The first stage ends here. Both trees are extracted, and system/ now exists for
            // block-based ROMs too. The dialog's text is changed on the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.setMessage("正在移植...");
                }
            });
            // 移植固件
            Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/etc/firmware");
            // The delete above and this copy together replace the whole folder with the base's
            // version; modules and key maps below follow the same pattern.
            Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/etc/firmware",
                    MainActivity.SDpath + "/rom_sample/system/etc/firmware");
            // 移植内核模块
            Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/lib/modules");
            Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/lib/modules",
                    MainActivity.SDpath + "/rom_sample/system/lib/modules");
            // 移植按键
            Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/usr/keychars");
            Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/usr/keychars",
                    MainActivity.SDpath + "/rom_sample/system/usr/keychars");
            Tool.deleteDirectory(MainActivity.SDpath + "/rom_sample/system/usr/keylayout");
            Tool.copyDirectory(MainActivity.SDpath + "/rom_base/system/usr/keylayout",
                    MainActivity.SDpath + "/rom_sample/system/usr/keylayout");
            // 移植lib文件
            String[] list = new File(MainActivity.SDpath + "/rom_base/system/lib").list();
            // Libraries are merged instead of replaced: only names the sample lacks are copied, so
            // every library the sample already has is kept. If the base has no system/lib, list
            // returns null and this loop throws, which the catch below reports.
            for (int i = 0; i < list.length; i++) {
                if (!new File(MainActivity.SDpath + "/rom_sample/system/lib/" + list[i]).exists()) {
                    Tool.copyFile(MainActivity.SDpath + "/rom_base/system/lib/" + list[i],
                            MainActivity.SDpath + "/rom_sample/system/lib/" + list[i]);
                }
            }
            // The 64-bit merge runs only when the base has lib64/hw, the same test the generic
            // branch uses.
            if (new File(MainActivity.SDpath + "/rom_base/system/lib64/hw").exists()) {
                list = new File(MainActivity.SDpath + "/rom_base/system/lib64").list();
                for (int i = 0; i < list.length; i++) {
                    if (!new File(MainActivity.SDpath + "/rom_sample/system/lib64/" + list[i]).exists()) {
                        Tool.copyFile(MainActivity.SDpath + "/rom_base/system/lib64/" + list[i],
                                MainActivity.SDpath + "/rom_sample/system/lib64/" + list[i]);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from extraction, the Tool calls or the loops lands here, so the toast
            // covers more than unzipping.
            pd.dismiss();
            Toast.makeText(getActivity(), "解压错误: " + e.toString(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;

    }

    /**
     * Checks every entry name before anything is written and throws on the first one that would
     * land outside destPath, so such an archive extracts nothing. Only after all names pass is the
     * whole zip extracted.
     */
    private static void extractInto(ZipFile zipFile, String destPath) throws ZipException, IOException {
        // A separator is appended on both sides so that a sibling folder with a longer name cannot
        // pass as a prefix. With destPath /sdcard/azjl/rom_base, the entry "../rom_base2/a"
        // resolves to /sdcard/azjl/rom_base2/a/, which does not start with /sdcard/azjl/rom_base/
        // and is rejected.
        String base = new File(destPath).getCanonicalPath() + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String target = new File(destPath, name).getCanonicalPath() + File.separator;
            // An entry that names destPath itself, such as "./", yields the same string as base
            // and passes.
            if (!target.startsWith(base)) {
                throw new ZipException("invalid entry: " + name);
            }
        }
        zipFile.extractAll(destPath);
    }

    /**
     * Callback from FileDialog. The tag is the third argument given to getInstance in onClick, and
     * tags other than 1 and 2 are ignored.
     */
    @Override
    public void setPath(String path, int tag) {
        switch (tag) {
            case 1:
                romBase.setText(path);
                break;
            case 2:
                romSample.setText(path);
                break;
            default:
                break;
        }
    }

}
