/*
 * Shows a grid of tool icons and maps each tapped position to an action. The actions are: opening
 * Activity_zaiTi in one of three modes, launching another app, rebooting or powering off after a
 * confirmation, or picking a file. The file tools use FileDialog with tags 1 to 3. setPath then
 * signs a zip or apk with ZipSigner, aligns an apk with a zipalign binary from the app's files
 * directory, or opens a prop file in BuildEditorActivity. Signing runs on a worker thread and
 * reports back through toast, which switches to the main thread.
 */
package com.ef.azjl.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.BuildEditorActivity;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;

import java.io.File;

import kellinwood.security.zipsigner.ZipSigner;

public class Fragment_toolbox extends Fragment implements AdapterView.OnItemClickListener, FileDialog.pathListener {

    /**
     * onItemClick dispatches on the raw position alone, so the order of icons from iconAdapter
     * must stay in step with the position numbers there.
     */
    GridView toolbox;

    public Fragment_toolbox() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toolbox, container, false);
        toolbox = (GridView) view.findViewById(R.id.gridView_toolbox);
        toolbox.setAdapter(new iconAdapter(getActivity()));
        toolbox.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A builder is created for every tap, but only the reboot, power-off and recovery branches
        // (positions 3 to 5) fill and show it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // Positions 0, 1 and 6 open the same activity and differ only in the action extra: img,
        // auto and browse.
        if (position == 0) {
            Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
            intent.putExtra("action", "img");
            startActivity(intent);
        }

        // Position 2 starts a fixed component in another package. If that app is absent,
        // startActivity throws, and the catch shows an install hint instead of letting the tap
        // crash the app.
        if (position == 2) {
            try {
                startActivity(new Intent().setComponent(
                        new ComponentName("com.ef.apkide",
                                "com.ef.apkide.activity.MainActivity")));
            } catch (Exception ex) {
                System.out.println(ex.toString());
                Toast.makeText(getActivity(), "你未安装APKIDE，请到官方群下载", Toast.LENGTH_SHORT).show();
            }
        } else if (position == 3) {
            dialog.setMessage("是否要重启手机");
            // The confirming choice is on the neutral button, while the negative button only
            // closes the dialog. Positions 4 and 5 use the same layout.
            dialog.setNeutralButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShellUtils.execCommand(new String[]{"reboot"}, true);
                    dialog.cancel();
                    Toast.makeText(getActivity(), "已重启", Toast.LENGTH_SHORT).show();

                }
            });
            dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } else if (position == 4) {
            dialog.setMessage("是否要关机");
            dialog.setNeutralButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // reboot -p powers the device off instead of restarting it.
                    ShellUtils.execCommand(new String[]{"reboot -p"}, true);
                    dialog.cancel();
                    Toast.makeText(getActivity(), "已关机", Toast.LENGTH_SHORT).show();

                }
            });
            dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } else if (position == 5) {
            dialog.setMessage("是否要重启至RECOVERY模式");
            dialog.setNeutralButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShellUtils.execCommand(new String[]{"reboot recovery"}, true);
                    dialog.cancel();
                    Toast.makeText(getActivity(), "已重启至RECOVERY模式", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } else if (position == 6) {
            Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
            intent.putExtra("action", "browse");
            startActivity(intent);
        } else if (position == 7) {
            // Tags 1 to 3 given here select the signing, zipalign and prop-editor branches of
            // setPath.
            FileDialog.getInstance("请选择APK/ZIP", this, 1).show(getFragmentManager(), "dialog");
        } else if (position == 8) {
            FileDialog.getInstance("请选择APK", this, 2).show(getFragmentManager(), "dialog");

        } else if (position == 9) {
            FileDialog.getInstance("请选择*.prop文件", this, 3).show(getFragmentManager(), "dialog");

        } else if (position == 1) {
            Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
            intent.putExtra("action", "auto");
            startActivity(intent);
        }
    }

    @Override
    public void setPath(final String path, int tag) {
        switch (tag) {
            case 1:


                //签名zip/apk
                File out = new File(path);
                String name = out.getName();
                String parent = out.getParent();
                // The signed copy is written next to the input with a sign_ prefix, so
                // /sdcard/a.apk becomes /sdcard/sign_a.apk. A bare name with no parent directory
                // goes under MainActivity.SDpath instead.
                String apk_path;
                if (parent == null)
                    apk_path = MainActivity.SDpath + "/" + "sign_" + name;
                else
                    apk_path = parent + "/" + "sign_" + name;


                final ProgressDialog dialog = ProgressDialog.show(getActivity(), "请稍等!", "正在签名...", false, false);
                final ZipSigner zs = new ZipSigner();
                try {
                    // auto-testkey selects ZipSigner's built-in test key mode. If setting it
                    // fails, the progress dialog is dismissed and a toast is shown.
                    zs.setKeymode("auto-testkey");
                } catch (Exception e) {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), "设置keymode失败", Toast.LENGTH_SHORT).show();
                }
                // Captured on the calling thread so that the worker never calls getActivity
                // itself.
                final Activity activity = getActivity();
                // Signing takes a while, so it runs on a worker thread and the toasts are shown on
                // the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Each outcome dismisses the progress dialog before its toast. The
                            // early return keeps the success toast from following a failure.
                            zs.signZip(path, apk_path);
                        } catch (Exception e) {
                            dialog.dismiss();
                            toast(activity, "签名失败");
                            return;
                        }
                        dialog.dismiss();
                        toast(activity, "签名成功");
                    }
                }.start();
                break;
            case 2:
                //apk优化
                String filesDir = getActivity().getFilesDir().getPath();
                // quote the path for the shell
                String quotedPath = "'" + path.replace("'", "'\\''") + "'";
                // Wrapping the path in single quotes and turning each ' into '\'' keeps spaces and
                // quotes literal, so /sdcard/my app.apk stays one argument. The temp name is
                // quoted the same way after .tmp is appended.
                String quotedTmp = "'" + (path + ".tmp").replace("'", "'\\''") + "'";
                // Changing into the app's files directory first lets ./zipalign resolve to the
                // binary kept there. zipalign cannot write over its input, so the aligned copy
                // goes to path.tmp and then replaces the file.
                String[] comm = {"cd " + filesDir, "./zipalign " + quotedPath + " " + quotedTmp + " && mv " + quotedTmp + " " + quotedPath};
                // Because mv runs only after zipalign succeeds, a failed alignment leaves the
                // original apk in place. A result of 0 is treated as success, and any other value
                // shows the captured error text.
                ShellUtils.CommandResult commandResult = ShellUtils.execCommand(comm, false);
                if (commandResult.result == 0) {
                    Toast.makeText(getActivity(), "完成", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "错误：" + commandResult.errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                Intent editor = new Intent(getActivity(), BuildEditorActivity.class);
                // The plain file path becomes the intent data. Uri.parse gives it no scheme, so
                // the editor finds the file in the Uri's path.
                editor.setData(Uri.parse(path));
                startActivity(editor);
                break;
        }
    }

    /**
     * Shows a short toast from any thread by posting it to the activity's UI thread, which is how
     * the signing worker reports its result.
     */
    private static void toast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
