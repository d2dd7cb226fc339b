/*
 * Scans the loaded project's system/app folder once in onCreate, and turns each .apk file into an
 * AppListInfo row with the archive's icon, a description and a deletable flag. A ListView with an
 * anonymous adapter shows the rows, and only rows marked deletable show a delete button. The
 * adapter reads the same list field that delete() shrinks after removing the file from disk.
 */
package com.ef.azjl.activity;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.model.AppListInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The .apk files of the loaded project's system/app, with the description and deletable flag of
 * AppListInfo.Info. A deletable row can be deleted from the ROM.
 */
public class AppListActivity extends AppCompatActivity {
    /**
     * Shared by the adapter and delete(); the list is filled only in onCreate and shrinks only
     * when a file is deleted.
     */
    private List<AppListInfo> list = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listFiles returns null when the folder is missing or unreadable; the loop guard then
        // leaves the list empty.
        File[] apks = new File(MainActivity.ROMpath + "/system/app").listFiles();
        PackageManager pm = getPackageManager();
        for (int i = 0; apks != null && i < apks.length; i++) {
            String name = apks[i].getName();
            if (apks[i].isFile() && name.endsWith(".apk")) {
                Drawable icon = null;
                // Null when the archive cannot be parsed, and then the row has no icon.
                PackageInfo info = pm.getPackageArchiveInfo(apks[i].getPath(), 0);
                if (info != null) {
                    ApplicationInfo application = info.applicationInfo;
                    // Both source paths must name the archive, so that loadIcon reads the icon
                    // from the .apk file and not from an installed package.
                    application.sourceDir = application.publicSourceDir = apks[i].getPath();
                    icon = application.loadIcon(pm);
                }
                // A name that Info does not know shows as "未知".
                String desc = AppListInfo.Info.getInfo(name);
                list.add(new AppListInfo(apks[i].getPath(), name, icon, desc == null ? "未知" : desc,
                        AppListInfo.Info.canDelete(name)));
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int i) {
                return list.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new row is inflated on every call, and the recycled view is ignored.
                View v = LayoutInflater.from(AppListActivity.this).inflate(R.layout.app_list_item, viewGroup, false);
                // Final so the click listener below keeps the entry of this row.
                final AppListInfo app = list.get(i);
                ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
                ((TextView) v.findViewById(R.id.app_name)).setText(app.getName());
                ((TextView) v.findViewById(R.id.apk_name)).setText(app.getInfo());
                View del = v.findViewById(R.id.del_apk);
                del.setVisibility(app.isCanDelete ? View.VISIBLE : View.GONE);
                del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delete(app);
                    }
                });
                return v;
            }
        });
        setContentView(listView);
    }

    /**
     * Asks before deleting. The list entry is removed and the list redrawn only when File.delete
     * succeeds; otherwise the list is unchanged and a failure toast is shown.
     */
    private void delete(final AppListInfo app) {
        new AlertDialog.Builder(this).setMessage("确定从ROM中删除 " + app.getName() + "？")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (new File(app.getPath()).delete()) {
                            list.remove(app);
                            adapter.notifyDataSetChanged();
                            Toast.makeText(AppListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AppListActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }
}
