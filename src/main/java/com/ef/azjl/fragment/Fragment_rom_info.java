/*
 * Reads the loaded project's system/build.prop and stores its release version and model in the
 * preferences file named after the project. It then shows the project name, the stored note and
 * those two values in one TextView. If reading fails, the values stored earlier are shown, or "无"
 * when none exist.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Tab 0 of Fragment_rom2: the loaded project's name, note, Android version and model. Version and
 * model come from its system/build.prop and are kept in the project's preferences, where
 * Fragment_rom lists them.
 */
public class Fragment_rom_info extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rom_info, container, false);
        // The name of the loaded project, or "" when none is recorded.
        String name = getActivity().getSharedPreferences("rom-project", Context.MODE_PRIVATE).getString("project", "");
        // Each project has its own preferences file, named by the project.
        SharedPreferences sp = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        Properties prop = new Properties();
        try {
            FileInputStream in = new FileInputStream(MainActivity.ROMpath + "/system/build.prop");
            // Loaded through a UTF-8 reader, not through the ISO-8859-1 default of
            // Properties.load(InputStream).
            prop.load(new InputStreamReader(in, "UTF-8"));
            in.close();
            // A key missing from build.prop is stored as "无", which replaces any value stored
            // earlier.
            sp.edit().putString("version", prop.getProperty("ro.build.version.release", "无"))
                    .putString("jixing", prop.getProperty("ro.product.model", "无")).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((TextView) v.findViewById(R.id.info)).setText("工程名：" + name
                + "\n备注：" + sp.getString("beizhu", "无")
                + "\n安卓版本：" + sp.getString("version", "无")
                + "\n机型：" + sp.getString("jixing", "无"));
        return v;
    }
}
