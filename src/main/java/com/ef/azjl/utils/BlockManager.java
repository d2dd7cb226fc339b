/*
 * Finds the block device behind the recovery, boot or system partition and copies images to or
 * from it with shell commands. getBlockPath turns a type constant into a device path. For recovery
 * and boot it tries a fixed list of candidate paths in order, then falls back to the fstab file in
 * the root directory; for system it reads only the fstab. The Flash and Backup wrappers call it,
 * run dd or cat through ShellUtils, and map the outcome to 0, FAILED or BLOCKNOFOUND. getInstance
 * hands out one shared instance.
 */
package com.ef.azjl.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlockManager {
    public static final int RECOVERYPATH = 1;
    public static final int BOOTPATH = 2;
    public static final int SYSTEMPATH = 3;
    public static final int FAILED = -1;
    public static final int BLOCKNOFOUND = -2;

    private static BlockManager mBlockManager;

    /**
     * The instance is created on the first call and reused afterwards. The class has no instance
     * fields, so every caller sees the same stateless object.
     */
    public static BlockManager getInstance() {
        if (mBlockManager == null) {
            mBlockManager = new BlockManager();
        }
        return mBlockManager;
    }


    /**
     * Returns the device path for type, or null when none is found. A value other than the three
     * constants leaves path null and returns null at the check below.
     */
    public String getBlockPath(int type) {
        String path[] = null;
        String result = null;
        switch (type) {
            case RECOVERYPATH:
                // The first entry that exists wins, so array order sets priority when a device
                // exposes more than one of these paths.
                path = new String[]{
                        "/dev/block/platform/omap/omap_hsmmc.0/by-name/recovery",
                        "/dev/block/platform/omap/omap_hsmmc.1/by-name/recovery",
                        "/dev/block/platform/sdhci-tegra.3/by-name/recovery",
                        "/dev/block/platform/sdhci-pxav3.2/by-name/RECOVERY",
                        "/dev/block/platform/msm_sdcc.1/by-name/FOTAKernel",
                        "/dev/block/platform/15570000.ufs/by-name/RECOVERY",
                        "/dev/block/platform/comip-mmc.1/by-name/recovery",
                        "/dev/block/platform/msm_sdcc.1/by-name/recovery",
                        "/dev/block/platform/mtk-msdc.0/by-name/recovery",
                        "/dev/block/platform/sdhci-tegra.3/by-name/SOS",
                        "/dev/block/platform/sdhci-tegra.3/by-name/USP",
                        "/dev/block/platform/dw_mmc.0/by-name/recovery",
                        "/dev/block/platform/dw_mmc.0/by-name/RECOVERY",
                        "/dev/block/platform/hi_mci.1/by-name/recovery",
                        "/dev/block/platform/hi_mci.0/by-name/recovery",
                        "/dev/block/platform/sdhci-tegra.3/by-name/UP",
                        "/dev/block/platform/sdhci-tegra.3/by-name/SS",
                        "/dev/block/platform/sdhci.1/by-name/RECOVERY",
                        "/dev/block/platform/sdhci.1/by-name/recovery",
                        "/dev/block/platform/dw_mmc/by-name/recovery",
                        "/dev/block/platform/dw_mmc/by-name/RECOVERY",
                        "/dev/block/bootdevice/by-name/recovery",
                        "/dev/block/recovery",
                        "/dev/block/nandg",
                        "/dev/block/acta",
                        "/dev/recovery"
                };
                break;
            case BOOTPATH:
                path = new String[]{
                        "/dev/block/platform/omap/omap_hsmmc.0/by-name/boot",
                        "/dev/block/platform/sprd-sdhci.3/by-name/KERNEL",
                        "/dev/block/platform/sdhci-tegra.3/by-name/LNX",
                        "/dev/block/platform/15570000.ufs/by-name/BOOT",
                        "/dev/block/platform/msm_sdcc.1/by-name/Kernel",
                        "/dev/block/platform/mtk-msdc.0/by-name/boot",
                        "/dev/block/platform/msm_sdcc.1/by-name/boot",
                        "/dev/block/platform/sdhci.1/by-name/KERNEL",
                        "/dev/block/platform/hi_mci.0/by-name/boot",
                        "/dev/block/platform/sdhci.1/by-name/boot",
                        "/dev/block/bootdevice/by-name/boot",
                        "/dev/block/nandc",
                        "/dev/boot",
                        "/dev/bootimg"
                };
                break;

            case SYSTEMPATH:
                // Takes the first entry in "/" whose name contains "fstab". File.list gives no
                // guaranteed order, so when several such files exist the choice depends on the
                // listing.
                String[] file = new File("/").list();
                String fstabPath = null;
                for (int i = 0; i < file.length; i++) {
                    if (file[i].contains("fstab")) {
                        fstabPath = file[i];
                        break;
                    }
                }
                ShellUtils.CommandResult rfstab = ShellUtils.execCommand("cat /" + fstabPath, true);
                if (rfstab.result == 0) {
                    // Dot does not match a line break and the group is greedy, so group 1 runs
                    // from /dev/block to the last whitespace on that line that is still followed
                    // by /system. For "/dev/block/mmcblk0p9 /system ext4 ro" it yields
                    // "/dev/block/mmcblk0p9".
                    Matcher m = Pattern.compile("(/dev/block.*)\\s.*/system").matcher(rfstab.successMsg);
                    if (m.find()) {
                        result=m.group(1);
                    }
                }
                return result;

        }
        // Only recovery and boot get here, because the system case returns above.
        if (path == null)
            return result;
        for (int i = 0; i < path.length; i++) {
            if (new File(path[i]).exists()) {
                return path[i];
            }
        }
        // Fallback when no candidate path exists: the fstab is located the same way as in the
        // system case.
        String fstabPath = null;
        String[] file = new File("/").list();
        for (int i = 0; i < file.length; i++) {
            if (file[i].contains("fstab")) {
                fstabPath = file[i];
                break;
            }
        }
        ShellUtils.CommandResult rfstab = ShellUtils.execCommand("cat /" + fstabPath, true);
        if (rfstab.result == 0) {
            // Unlike the system pattern, this one needs "/system" right after the group, so it
            // captures the directory that holds the system entry. For
            // "/dev/block/platform/x/by-name/system /system ext4 ro" group 1 is
            // "/dev/block/platform/x/by-name", where the sibling partitions are then looked up.
            Matcher m = Pattern.compile("(/dev/block.*)/system\\s.*/system").matcher(rfstab.successMsg);
            if (m.find()) {
                String _path = m.group(1);
                // Lists that by-name directory so its partition names can be matched whole.
                ShellUtils.CommandResult r = ShellUtils.execCommand("ls " + _path, true);
                if (r.result == 0) {
                    // Whole names only, so that "bootloader" is not taken for "boot".
                    List<String> names = Arrays.asList(r.successMsg.split("\\s+"));
                    // type is recovery or boot here, so the else branch is boot. Names are tried
                    // in the order written, and the first one present is joined to the directory
                    // with "/".
                    if (type == RECOVERYPATH) {
                        if (names.contains("recovery")) {
                            return _path + '/' + "recovery";
                        }
                        if (names.contains("RECOVERY")) {
                            return _path + '/' + "RECOVERY";
                        }
                    } else {
                        if (names.contains("boot")) {
                            return _path + '/' + "boot";
                        }
                        if (names.contains("BOOT")) {
                            return _path + '/' + "BOOT";
                        }
                        if (names.contains("KERNEL")) {
                            return _path + '/' + "KERNEL";
                        }
                        if (names.contains("kernel")) {
                            return _path + '/' + "kernel";
                        }
                    }

                }
            }
        }
        // result is still null here, so any failed step in the fallback ends in null.
        return result;
    }

    /**
     * Writes the image at path to the recovery device. Returns BLOCKNOFOUND without writing
     * anything if no device path resolves, 0 if dd exits with 0, and FAILED otherwise.
     */
    public int FlashRec(String path) {
        String _path;
        if ((_path = getBlockPath(RECOVERYPATH)) != null) {
            return Flash(path, _path) ? 0 : FAILED;
        } else {
            return BLOCKNOFOUND;
        }
    }

    //智能匹配boot
    public int FlashBoot(String path) {
        // Same flow as FlashRec, but targets the boot device.
        String _path;
        if ((_path = getBlockPath(BOOTPATH)) != null) {
            return Flash(path, _path) ? 0 : FAILED;
        } else {
            return BLOCKNOFOUND;
        }
    }

    //指定地址刷入
    public Boolean Flash(String path,String blockPath){
        // Both paths go through Tool.shellQuote before being joined into the command. dd gets no
        // block size or count, so it copies the whole input file onto the device. Only the exit
        // status decides the result.
        String[] cmd = {"dd if=" + Tool.shellQuote(path) + " of=" + Tool.shellQuote(blockPath) };
        ShellUtils.CommandResult r = ShellUtils.execCommand(cmd, true);
        if (r.result == 0) {
            return true;
        } else {
            return false;
        }
    }

    public Boolean Flash(){
        return null;
    }

    //智能匹配recovery备份
    public int BackupRec(String path) {
        String _path;
        if ((_path = getBlockPath(RECOVERYPATH)) != null) {
            // The argument order is the reverse of Flash: the device is the source and path is the
            // destination.
            return Backup(_path, path) ? 0 : FAILED;
        } else {
            return BLOCKNOFOUND;
        }
    }

    //智能匹配boot备份
    public int BackupBoot(String path) {
        String _path;
        if ((_path = getBlockPath(BOOTPATH)) != null) {
            // Reads the boot device into the file at path, with the same return codes as
            // BackupRec.
            return Backup(_path, path) ? 0 : FAILED;
        } else {
            return BLOCKNOFOUND;
        }
    }

    //智能匹配system备份
    public int BackupSystem(String path) {
        String _path;
        if ((_path = getBlockPath(SYSTEMPATH)) != null) {
            // The system device comes only from parsing the fstab; no candidate list is tried.
            return Backup(_path, path) ? 0 : FAILED;
        } else {
            return BLOCKNOFOUND;
        }
    }
    //自定义path地址备份
    public boolean Backup(String sourcePath, String path) {
        // The shell performs the ">" redirection, so an existing file at path is truncated and
        // overwritten.
        String[] cmd = {"cat " + Tool.shellQuote(sourcePath) + " > " + Tool.shellQuote(path)};
        ShellUtils.CommandResult r = ShellUtils.execCommand(cmd, true);
        return r.result == 0;
    }

    public Boolean Backup(){
        return null;
    }
}
