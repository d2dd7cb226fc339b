/*
 * Offers four root-only flashing actions: a recovery image, a boot image, a full ROM package and a
 * patch package. A button click checks root, shows a warning dialog, and on confirmation opens
 * FileDialog with tag 1 to 4. The tag numbers match the cases in setPath, which does the work for
 * the chosen file. Tags 1 and 2 hand the file to BlockManager and offer a reboot on a zero result.
 * Tags 3 and 4 write a command file for recovery and reboot into it. The root flag is read once
 * when the view is created, but root access is checked again on every click.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.utils.BlockManager;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.stericson.RootTools.RootTools;

/**
 * Serves as the click listener for all four buttons and as the FileDialog path callback, so both
 * the dialogs and setPath report back to this one instance.
 */
public class Fragment_shuaJi extends Fragment implements View.OnClickListener, FileDialog.pathListener {

    Button flash_rec, flash_boot, flash_rom, flash_buding;
    /**
     * Set only in onCreateView; while it is false, onClick refuses every action and shows the
     * not-rooted toast.
     */
    boolean root;

    public Fragment_shuaJi() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shuaji, container, false);
        flash_rec = (Button) v.findViewById(R.id.flash_rec);
        flash_boot = (Button) v.findViewById(R.id.flash_boot);
        flash_rom = (Button) v.findViewById(R.id.flash_rom);
        flash_buding = (Button) v.findViewById(R.id.flash_buding);
        flash_rec.setOnClickListener(this);
        flash_boot.setOnClickListener(this);
        flash_rom.setOnClickListener(this);
        flash_buding.setOnClickListener(this);
        // Evaluated once per view creation, so a change in root state while this screen is shown
        // takes effect only after the view is rebuilt.
        root = RootTools.isRootAvailable();

        return v;
    }

    @Override
    public void onClick(View v) {
        // Two gates apply to every button: root must be present and RootTools.isAccessGiven must
        // succeed for this click. Each failure shows its own toast and opens no dialog.
        if (root) {
            if (RootTools.isAccessGiven()) {
                switch (v.getId()) {
                    // Recovery and boot follow the same shape: a warning dialog whose positive
                    // button opens the file picker, with tag 1 for recovery and tag 2 for boot.
                    // Cancel has no listener and only closes the dialog.
                    case R.id.flash_rec:
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setMessage("确定要刷recovery？目前有点问题，可能会导致无限重启，没电脑的在修复前请不要轻易尝试");
                        dialog.setNegativeButton("取消", null);
                        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileDialog.getInstance("请选择recovery", Fragment_shuaJi.this, 1).show(getFragmentManager(), "dialog");
                            }
                        });
                        dialog.show();
                        break;
                    case R.id.flash_boot:
                        AlertDialog.Builder boot = new AlertDialog.Builder(getActivity());
                        boot.setMessage("确定要刷boot？目前有点问题，可能会导致无限重启，没电脑的在修复前请不要轻易尝试");
                        boot.setNegativeButton("取消", null);
                        boot.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileDialog.getInstance("请选择boot",Fragment_shuaJi.this,2).show(getFragmentManager(),"dialog");
                            }
                        });
                        boot.show();
                        break;
                    // ROM and patch flashing first warn about locked bootloaders. They then pick a
                    // file with tag 3, which later wipes cache and data, or tag 4, which does not.
                    case R.id.flash_rom:
                        AlertDialog.Builder dialog2=new AlertDialog.Builder(getActivity());
                        dialog2.setTitle("警告！");
                        dialog2.setMessage("如果您的设备有bl锁，并且没解锁，请不要使用该功能，否则后果自负，例如华为，魅族等。请自行刷入第三方recovery（已是请无视），否则只能刷官方包");
                        dialog2.setNegativeButton("取消刷机", null);
                        dialog2.setPositiveButton("继续刷机", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileDialog.getInstance("请选择ROM",Fragment_shuaJi.this,3).show(getFragmentManager(),"dialog");
                            }
                        });
                        dialog2.show();
                        break;
                    case R.id.flash_buding:
                        AlertDialog.Builder dialog3=new AlertDialog.Builder(getActivity());
                        dialog3.setTitle("警告！");
                        dialog3.setMessage("如果您的设备有bl锁，并且没解锁，请不要使用该功能，否则后果自负，例如华为，魅族等。请自行刷入第三方recovery（已是请无视），否则只能刷官方包");
                        dialog3.setNegativeButton("取消刷机", null);
                        dialog3.setPositiveButton("继续刷机", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileDialog.getInstance("请选择补丁包",Fragment_shuaJi.this,4).show(getFragmentManager(),"dialog");
                            }
                        });
                        dialog3.show();
                        break;
                }
            } else {
                Toast.makeText(getActivity(), "root获取失败", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getActivity(), "您的设备尚未root，无法进行该操作", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPath(String path, int tag) {
        switch (tag){
            case 1:
                // A zero result means the image was written, and a reboot into recovery is
                // offered. BlockManager.FAILED shows a failure toast. Any other value is reported
                // as the partition path not being found.
                int result1=BlockManager.getInstance().FlashRec(path);
                if(result1==0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("刷入成功!")
                            .setMessage("是否重启到RECOVERTY")
                            .setPositiveButton("重启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The toast is made after the reboot command is issued, so
                                    // whether it appears depends on how quickly the device goes
                                    // down.
                                    ShellUtils.execCommand(new String[]{"reboot recovery"},true);
                                    Toast.makeText(getActivity(),"已重启至RECOVERY模式",Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("取消",null)
                            .show();
                }else if(result1==BlockManager.FAILED){
                    Toast.makeText(getActivity(), "刷入失败", Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(getActivity(), "未获取到分区路径，备份失败", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // Uses the same result codes as the recovery branch, but on success it offers a
                // normal reboot rather than one into recovery.
                int result2=BlockManager.getInstance().FlashBoot(path);
                if(result2==0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("刷入成功!")
                            .setMessage("是否重启")
                            .setPositiveButton("重启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShellUtils.execCommand(new String[]{"reboot"},true);
                                    Toast.makeText(getActivity(),"已重启",Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("取消",null)
                            .show();
                }else if(result2==BlockManager.FAILED){
                    Toast.makeText(getActivity(), "刷入失败", Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(getActivity(), "未获取到分区路径，备份失败", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // The progress dialog cannot be cancelled by the user. It is closed right after
                // execCommand returns, so it is visible only while the command file is written.
                ProgressDialog pd = ProgressDialog.show(getActivity(), null, "正在准备刷机", false, false);
                // escape single quotes so the path stays inside the quoted echo argument
                String escapedPath3 = path.replace("'", "'\\''");
                // The first echo uses > so that any older command file is replaced, and the later
                // lines append with >>. For the path /sdcard/it's.zip, the second line becomes
                // echo '--update_package=SDCARD:/sdcard/it'\''s.zip'. The shell reads this as a
                // single argument that keeps the original quote. The two wipe entries ask recovery
                // to clear cache and user data as well.
                String[] command3= {"echo 'boot-recovery ' > /cache/recovery/command",
                        "echo '--update_package=SDCARD:" + escapedPath3 + "' >> /cache/recovery/command",
                        "echo '--wipe_cache' >> /cache/recovery/command",
                        "echo '--wipe_data' >> /cache/recovery/command",
                        "reboot recovery"};
                // reboot recovery is the last entry, so the command file is complete before the
                // device restarts.
                ShellUtils.execCommand(command3,true);
                pd.cancel();
                break;
            case 4:
                ProgressDialog pd2 = ProgressDialog.show(getActivity(), null, "正在准备刷机", false, false);
                // escape single quotes so the path stays inside the quoted echo argument
                String escapedPath4 = path.replace("'", "'\\''");
                // Writes the same command file as tag 3 but without the wipe entries, so recovery
                // applies the package and keeps user data.
                String[] command4 = {"echo 'boot-recovery ' > /cache/recovery/command",
                        "echo '--update_package=SDCARD:" + escapedPath4 + "' >> /cache/recovery/command",
                        "reboot recovery"};
                ShellUtils.execCommand(command4,true);
                pd2.cancel();
                break;
        }

    }
}
