/*
 * A settings screen with three buttons: one checks for an app update, and two let the user view
 * and change the promotion-app folder and the work folder. Changing a folder first shows the
 * current value in a read-only field, then opens FileDialog at MainActivity.SDpath with a tag.
 * FileDialog reports the chosen folder back through setPath, which stores it in the "settings"
 * preferences. The "tuiGuangAppPath" key is the one TuiGuangAppListFragment reads, and the work
 * path is also copied into the static MainActivity.SDpath.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.tencent.bugly.beta.Beta;

public class settingFragment extends Fragment implements FileDialog.pathListener,View.OnClickListener{

    /**
     * Anchor for the Snackbar messages shown by setPath.
     */
    private RelativeLayout layout;
    private Button workPathButton,tuiGuangPathButton,updateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=  inflater.inflate(R.layout.fragment_setting, container, false);
        layout = (RelativeLayout) v.findViewById(R.id.relative_layout);
        workPathButton = (Button) v.findViewById(R.id.button7);
        tuiGuangPathButton = (Button) v.findViewById(R.id.button);
        updateButton = (Button) v.findViewById(R.id.button1);
        workPathButton.setOnClickListener(this);
        tuiGuangPathButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        return v;
    }

    /**
     * The tag says which setting a FileDialog result belongs to. 0 is the promotion-app path and 1
     * is the work path, matching the values passed in onClick. Any other tag is ignored.
     */
    @Override
    public void setPath(String path, int tag) {
        switch (tag){
            case 0:
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                edit.putString("tuiGuangAppPath",path);
                // apply writes in the background, but later reads of these preferences in this
                // process already see the new value.
                edit.apply();
                Snackbar.make(layout,"修改完成",Snackbar.LENGTH_SHORT).show();
                break;
            case 1:
                SharedPreferences settings1 = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit1 = settings1.edit();
                edit1.putString("workPath",path);
                edit1.apply();
                // Code that reads SDpath from now on sees the new folder; the message asks for a
                // restart to avoid errors caused by the change.
                MainActivity.SDpath = path;
                Snackbar.make(layout,"已修改，为避免发生路径改变导致的错误，请重启安卓精灵",Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button1://更新
                // Asks the Bugly Beta library to check for an upgrade.
                Beta.checkUpgrade(false,false);
                break;
            case R.id.button://推广软件路径
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                dialog1.setTitle("提示");
                dialog1.setMessage("以下为目前的设置，注意，统计软件需放入到该路径下的“tongjiApp”目录下");
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                final EditText editText1 = new EditText(getActivity());
                // Shows an empty field when no path has been saved yet.
                editText1.setText(settings.getString("tuiGuangAppPath",""));
                // Not focusable, so the field only displays the value; a new value can come only
                // from FileDialog.
                editText1.setFocusable(false);
                dialog1.setView(editText1);
                dialog1.setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Tag 0 sends the chosen folder to the promotion-app branch of setPath.
                        FileDialog.getInstance("请选择文件夹", MainActivity.SDpath, settingFragment.this,0).show(getFragmentManager(), "dialog");
                    }
                });
                dialog1.setNegativeButton("取消",null);
                dialog1.create().show();
                break;
            case R.id.button7://工作路径
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle("提示");
                dialog.setMessage("以下为目前的设置");
                final EditText editText = new EditText(getActivity());
                editText.setText(MainActivity.SDpath);
                editText.setFocusable(false);
                dialog.setView(editText);
                dialog.setPositiveButton("修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Tag 1 sends the chosen folder to the work-path branch of setPath.
                        FileDialog.getInstance("请选择文件夹", MainActivity.SDpath, settingFragment.this,1).show(getFragmentManager(), "dialog");
                    }
                });
                dialog.setNegativeButton("取消",null);
                dialog.create().show();
                break;
        }
    }
}
