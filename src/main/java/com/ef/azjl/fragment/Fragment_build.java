/*
 * Shows each group of Build.build as one checkable row, whose label is the group's strings joined
 * together. On a button click it joins the checked groups in array order and appends them to the
 * loaded project's system/build.prop. Nothing is written if no group is checked.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Build optimisation: the groups of Build.build as a multiple-choice list; the button appends the
 * chosen groups to the loaded project's system/build.prop.
 */
public class Fragment_build extends Fragment implements View.OnClickListener {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_build, container, false);
        listView = (ListView) v.findViewById(R.id.listView);
        // Row i shows group i, so list positions and Build.build indexes match, and onClick relies
        // on that.
        String[] groups = new String[Build.build.length];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = join(Build.build[i]);
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, groups));
        v.findViewById(R.id.button).setOnClickListener(this);
        return v;
    }

    /**
     * Joins the strings with no separator, so any line breaks must already be in the strings.
     */
    private static String join(String[] group) {
        StringBuilder sb = new StringBuilder();
        for (String s : group) {
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // Unchecked or never-touched positions read as false from get(i).
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Build.build.length; i++) {
            if (checked.get(i)) {
                sb.append("\n").append(join(Build.build[i]));
            }
        }
        if (sb.length() == 0) {
            Toast.makeText(getActivity(), "请选择要优化的项目", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The true flag opens the file for appending, so pressing the button twice appends the
            // same groups twice; FileWriter uses the platform's default charset.
            FileWriter writer = new FileWriter(MainActivity.ROMpath + "/system/build.prop", true);
            writer.write(sb.append("\n").toString());
            writer.close();
            Toast.makeText(getActivity(), "优化完成", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), "优化失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
