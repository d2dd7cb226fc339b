/*
 * Lists the .apk files in a user-chosen folder with their icon, app label and file name, and lets
 * each one be copied into or removed from the system/app folder under MainActivity.ROMpath, or
 * deleted from the folder itself. The folder path is read from the "settings" preferences when the
 * view is created; if it is absent, a dialog chain asks for one, saves it and then builds the
 * list. init() hands the path to a new adapter, whose constructor scans the folder into the shared
 * list field. getView and its dialogs then read and change that list by position and call
 * notifyDataSetChanged so the rows are redrawn.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TuiGuangAppListFragment extends Fragment implements AdapterView.OnItemClickListener{
    ListView AppList;
    RelativeLayout layout;
    /**
     * Rows built by the adapter constructor, one map per readable apk with the keys icon, appName,
     * apkName and addOrDel; each new adapter replaces it.
     */
    ArrayList<HashMap<String, Object>> list;
    /**
     * Folder holding the apk files; while it is null, init shows no list.
     */
    private String AppPath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tui_guang_app_list,container,false);
        AppList = (ListView) v.findViewById(R.id.listView4);
        layout = (RelativeLayout) v.findViewById(R.id.layout);
        // Null when the preference was never written, which brings up the setup dialog below.
        AppPath = getAppPath();
        AppList.setOnItemClickListener(this);
        if(AppPath==null||AppPath.equals("")){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("提示");
            dialog.setMessage("您尚未设置存储推广软件的路径，是否设置，若你没有推广软件，可点击下方注册并下载");
            dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Finishes the whole activity, not only this fragment.
                    getActivity().finish();
                }
            });
            dialog.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                    dialog1.setTitle("提示");
                    dialog1.setMessage("请设置路径，注意，统计软件需放入到该路径下的“tongjiApp”目录下");
                    // Whatever is typed is taken as the folder path as it stands.
                    final EditText editText = new EditText(getActivity());
                    dialog1.setView(editText);
                    dialog1.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                          getActivity().finish();
                        }
                    });
                    dialog1.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            File f = new File(editText.getText().toString());
                            // mkdirs also creates missing parent folders; a path that still does
                            // not exist gives an empty list, since the adapter then gets no files.
                            if(!f.exists()){
                                f.mkdirs();
                            }
                            // The preference is written, and the list shows the folder just set.
                            setAppPath(f.getPath());
                            AppPath = f.getPath();
                            init();
                        }
                    });
                    dialog1.create().show();
                }
            });
            dialog.setNeutralButton("注册", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Starts an activity for the VIEW action, with the tutorial address passed as
                    // a "url" extra and not as the intent's data.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.putExtra("url","http://tutorial.example/course.html");
                    getActivity().startActivity(intent);
                }
            });
            dialog.create().show();
        }
        // Runs as soon as the dialog is shown, because dialogs do not block; with no path yet init
        // does nothing, and the list fills only after the path is set.
        init();
        return v;
    }

    /**
     * Each call builds a new adapter, which rescans the folder and replaces list.
     */
    public void init(){
        if(AppPath!=null){
            AppList.setAdapter(new adapter());
        }
    }

    public String getAppPath(){
        // The file and key must match the ones settingFragment uses.
        SharedPreferences appPath = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Returns null when the key was never written.
        return appPath.getString("tuiGuangAppPath",null);
    }

    public void setAppPath(String path){
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("tuiGuangAppPath",path);
        // commit writes to storage before it returns.
        edit.commit();
    }

    public void showSnack(String s) {
        // Anchored on the root layout found in onCreateView, so this must not be called before
        // that.
        Snackbar.make(layout,s,Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only prints the position and row id; the actions live on the row buttons.
        System.out.println(i);
        System.out.println(l);
    }

    /**
     * Row data is gathered once, in the constructor; getItem and getItemId both return the
     * position itself, and getView reads rows from list directly.
     */
    class adapter extends BaseAdapter{
        public adapter(){
            File f = new File(AppPath);
            File[] apk = f.listFiles();
            // If listFiles() gives null (no such folder), the list stays empty.
            list = new ArrayList<>();
            if(apk!=null){
                for(int i = 0;i<apk.length;i++){
                    // Keeps only regular files whose name ends in ".apk", case-sensitively, so
                    // "app.APK" is skipped.
                    if(apk[i].isFile()&apk[i].getName().endsWith(".apk")){
                        HashMap<String, Object> map = new HashMap<>();
                        PackageManager pm = getActivity().getPackageManager();
                        // Reads the package details from the archive file without installing it;
                        // only applicationInfo is used below.
                        PackageInfo info = pm.getPackageArchiveInfo(apk[i].getPath(),PackageManager.GET_ACTIVITIES);
                        // An apk that cannot be read (e.g. cut short) is left out.
                        if(info==null){
                            continue;
                        }
                        ApplicationInfo application = info.applicationInfo;
                        map.put("icon",application.loadIcon(pm));
                        map.put("appName",application.loadLabel(pm));
                        map.put("apkName",apk[i].getName());
                        // A row counts as added when a file of the same name exists in system/app;
                        // for example, foo.apk is checked as ROMpath/system/app/foo.apk.
                        if(new File(MainActivity.ROMpath+"/system/app/"+apk[i].getName()).exists()){
                            map.put("addOrDel","从ROM中移除");
                        }else{
                            map.put("addOrDel","添加到ROM");
                        }
                        list.add(map);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call instead of reusing view, so each redraw binds
            // new listeners to the current position i.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.tui_guang_app_item,null);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView appName = (TextView) v.findViewById(R.id.app_name);
            TextView apkName = (TextView) v.findViewById(R.id.apk_name);
            Button del = (Button) v.findViewById(R.id.del_apk);
            Button add = (Button) v.findViewById(R.id.add_apk);
            HashMap<String, Object> map = list.get(i);
            icon.setImageDrawable((Drawable) map.get("icon"));
            appName.setText((String) map.get("appName"));
            apkName.setText((String) map.get("apkName"));
            // The button label doubles as the row state. The strings set in the constructor and
            // in the dialogs below must stay identical, because the click handler compares
            // against them.
            add.setText((String) map.get("addOrDel"));
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label is read from list at click time, not when the row was drawn, so it
                    // reflects any change made since then.
                    final String s = (String) list.get(i).get("addOrDel");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("提示");
                    if(s.equals("添加到ROM")){
                        dialog.setMessage("确定添加？");
                        dialog.setNegativeButton("取消",null);
                        dialog.setPositiveButton("添加", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                final String apkName = (String) list.get(i).get("apkName");
                                // The copy keeps the same file name, which is what the existence
                                // check in the constructor looks for.
                                if(Tool.copyFile(AppPath+"/"+apkName,MainActivity.ROMpath+"/system/app/"+apkName)){
                                    // Only the map changes and the folder is not rescanned; the
                                    // redraw turns the button into the remove label.
                                    list.get(i).put("addOrDel","从ROM中移除");
                                    ((BaseAdapter) AppList.getAdapter()).notifyDataSetChanged();
                                    showSnack("添加成功");
                                }else {
                                    showSnack("添加失败");
                                }
                            }
                        });
                    }else {
                        dialog.setMessage("确定移除？");
                        dialog.setNegativeButton("取消",null);
                        dialog.setPositiveButton("移除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                final String apkName = (String) list.get(i).get("apkName");
                                // Only the copy under system/app is deleted. The apk in AppPath
                                // stays, so its row offers adding it again.
                                File f = new File(MainActivity.ROMpath+"/system/app",apkName);
                                // delete returns false if the file is missing or cannot be
                                // removed, and the row then keeps its state.
                                if(f.delete()){
                                    list.get(i).put("addOrDel","添加到ROM");
                                    ((BaseAdapter) AppList.getAdapter()).notifyDataSetChanged();
                                    showSnack("删除成功");
                                }else {
                                    showSnack("删除失败");
                                }
                            }
                        });
                    }
                    dialog.create().show();
                }
            });
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle("提示");
                    dialog.setMessage("确定删除？此操作不可逆");
                    dialog.setNegativeButton("取消",null);
                    dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            final String apkName = (String) list.get(i).get("apkName");
                            // Deletes the source apk itself; a copy already in system/app stays
                            // where it is.
                            File f = new File(AppPath,apkName);
                            if(f.delete()){
                                // Removing shifts later rows down by one, and the redraw rebinds
                                // their listeners to the new positions; for example, after row 2
                                // is removed, the old row 3 becomes row 2.
                                list.remove(i);
                                ((BaseAdapter) AppList.getAdapter()).notifyDataSetChanged();
                                showSnack("删除成功");
                            }else {
                              showSnack("删除失败");
                            }
                        }
                    });
                    dialog.create().show();
                }
            });
            return v;
        }
    }
}
