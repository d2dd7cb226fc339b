/*
 * Chooses the fragments to show from the intent's "action" string extra. For img and auto it also
 * builds a tab row, and each tab's position indexes the fragments array. Selecting a tab swaps the
 * fragment at that index into R.id.layout, and the up arrow finishes the activity. A missing or
 * unknown action finishes the activity before any fragment is shown.
 */
package com.ef.azjl.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.ef.azjl.R;
import com.ef.azjl.fragment.Fragment_auto_rec;
import com.ef.azjl.fragment.Fragment_auto_rom;
import com.ef.azjl.fragment.Fragment_build;
import com.ef.azjl.fragment.Fragment_file_browse;
import com.ef.azjl.fragment.Fragment_img_other;
import com.ef.azjl.fragment.Fragment_img_repack;
import com.ef.azjl.fragment.Fragment_img_unpack;
import com.ef.azjl.fragment.TuiGuangAppListFragment;

/**
 * Hosts the screen named by the "action" extra: img and auto as tabs, browse, browse_img, build
 * and tuiguangapplist as one fragment.
 */
public class Activity_zaiTi extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Indexed by tab position, so titles and fragments must match in length and order; the
     * instances are kept, so returning to a tab shows the same fragment object again.
     */
    private Fragment[] fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zaiti);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives null, which no equals check below matches, so it ends in the
        // finish branch.
        String action = getIntent().getStringExtra("action");
        // Stays null for the one-fragment screens, which leaves the tab row hidden.
        String[] titles = null;
        if ("img".equals(action)) {
            setTitle("镜像管理器");
            titles = new String[]{"解包", "打包", "其它"};
            fragments = new Fragment[]{new Fragment_img_unpack(), new Fragment_img_repack(), new Fragment_img_other()};
        } else if ("auto".equals(action)) {
            setTitle("一键移植");
            titles = new String[]{"移植ROM", "移植REC"};
            fragments = new Fragment[]{new Fragment_auto_rom(), new Fragment_auto_rec()};
        } else if ("browse".equals(action)) {
            setTitle("文件管理器");
            // Optional: without it the browser opens at the external storage root.
            String path = getIntent().getStringExtra("path");
            fragments = new Fragment[]{Fragment_file_browse.getInstance(path != null ? path
                    : Environment.getExternalStorageDirectory().getPath())};
        } else if ("browse_img".equals(action)) {
            setTitle("IMG目录");
            fragments = new Fragment[]{Fragment_file_browse.getInstance(MainActivity.SDpath + "/img")};
        } else if ("build".equals(action)) {
            setTitle("Build优化");
            fragments = new Fragment[]{new Fragment_build()};
        } else if ("tuiguangapplist".equals(action)) {
            setTitle("推广软件列表");
            fragments = new Fragment[]{new TuiGuangAppListFragment()};
        } else {
            // The return is needed because fragments is still null and fragments[0] below would
            // throw.
            finish();
            return;
        }
        if (titles != null) {
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setVisibility(View.VISIBLE);
            for (String title : titles) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
            tabLayout.addOnTabSelectedListener(this);
        }
        getFragmentManager().beginTransaction().replace(R.id.layout, fragments[0]).commit();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each selection runs its own replace transaction on the fragment the array holds at that
        // position.
        getFragmentManager().beginTransaction().replace(R.id.layout, fragments[tab.getPosition()]).commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled by setDisplayHomeAsUpEnabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
