/*
 * Sets the shared static paths from the "workPath" setting, creates the work folders, copies
 * busybox into the files dir and starts the tool download when needed and the update check. It
 * then wires the drawer and shows the ROM screen. Fragment_rom is shown while no project is
 * loaded, and Fragment_rom2 once ROMpath has a project name appended. A project opens again at
 * start when the "rom-project" preference still names an existing folder. The close_project menu
 * item resets that state and is shown only after another screen calls showMenu.
 */
package com.ef.azjl.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ef.azjl.R;
import com.ef.azjl.fragment.Fragment_backup;
import com.ef.azjl.fragment.Fragment_plugins;
import com.ef.azjl.fragment.Fragment_rom;
import com.ef.azjl.fragment.Fragment_rom2;
import com.ef.azjl.fragment.Fragment_shuaJi;
import com.ef.azjl.fragment.Fragment_toolbox;
import com.ef.azjl.fragment.settingFragment;
import com.ef.azjl.utils.DownloadToolAsyncTask;
import com.ef.azjl.utils.UpdateAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: a drawer with the six screens, shown in R.id.layout. SDpath is the work folder,
 * ROMpath the project folder (plus the loaded project's name once one is loaded).
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Read from the "workPath" setting on each onCreate; the default is the external storage root
     * plus "/azjl".
     */
    public static String SDpath;
    /**
     * With no project it is exactly SDpath + "/project/", and the drawer tests for that string.
     * Loading project "p1" with SDpath "/sdcard/azjl" makes it "/sdcard/azjl/project/p1".
     */
    public static String ROMpath;
    public static String Filepath;
    public static String PythonPath;
    private DrawerLayout drawer;
    private boolean menuShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SDpath = getSharedPreferences("settings", MODE_PRIVATE).getString("workPath",
                Environment.getExternalStorageDirectory().getPath() + "/azjl");
        ROMpath = SDpath + "/project/";
        // The app's private files dir, which holds busybox and the downloaded tools.
        Filepath = getFilesDir().getPath();
        PythonPath = Filepath + "/python";
        // The screens write into these folders without creating them.
        for (String dir : new String[]{"/project", "/img", "/plugins", "/update"}) {
            new File(SDpath + dir).mkdirs();
        }
        // Runs before any screen is shown, so busybox is in place when a screen first runs it.
        installBusybox();
        // First start: the tool pack (python, zipalign) is fetched into the files dir.
        if (!new File(PythonPath).exists()) {
            new DownloadToolAsyncTask().execute(this);
        }
        // Started on every onCreate, unlike the tool download.
        new UpdateAsyncTask().execute(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        // Both description strings are app_name; the toggle syncs the hamburger icon with the
        // drawer's open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        // A project recorded as loaded opens again when its folder is still there.
        String project = getSharedPreferences("rom-project", MODE_PRIVATE).getString("project", null);
        // A recorded project whose folder is gone falls back to the empty project list and leaves
        // the preference in place.
        if (project != null && new File(ROMpath + project).isDirectory()) {
            ROMpath = ROMpath + project;
            show(new Fragment_rom2());
        } else {
            show(new Fragment_rom());
        }
    }

    /**
     * Copies the busybox that the app ships as an asset into the files dir, where the screens run
     * it as ./busybox.
     */
    private void installBusybox() {
        // An existing file is kept as it is and is not copied again.
        File busybox = new File(Filepath, "busybox");
        if (busybox.exists()) {
            return;
        }
        try {
            InputStream in = getAssets().open("busybox");
            OutputStream out = new FileOutputStream(busybox);
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            // Passing false for ownerOnly makes the file executable for every user, not only the
            // owner.
            busybox.setExecutable(true, false);
        } catch (IOException e) {
            // A failed copy is only logged, so later ./busybox runs would fail.
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever fragment is in R.id.layout; the back stack is not used.
     */
    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.layout, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_rom:
                // The ROM entry picks the list or the loaded project by comparing ROMpath with the
                // no-project value.
                show(ROMpath.equals(SDpath + "/project/") ? new Fragment_rom() : new Fragment_rom2());
                break;
            case R.id.nav_toolbox:
                show(new Fragment_toolbox());
                break;
            case R.id.nav_shuaji:
                show(new Fragment_shuaJi());
                break;
            case R.id.nav_backup:
                show(new Fragment_backup());
                break;
            case R.id.nav_plugins:
                show(new Fragment_plugins());
                break;
            case R.id.nav_setting:
                show(new settingFragment());
                break;
        }
        // Any item, even one the switch does not handle, sets the title and closes the drawer.
        setTitle(item.getTitle());
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // menuShown is read here each time the menu is rebuilt, and showMenu and hideMenu trigger
        // that rebuild with invalidateOptionsMenu.
        menu.findItem(R.id.close_project).setVisible(menuShown);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.close_project) {
            // Resets ROMpath to the no-project value and removes the preference, so neither the
            // drawer nor the next start opens the project again.
            ROMpath = SDpath + "/project/";
            getSharedPreferences("rom-project", MODE_PRIVATE).edit().remove("project").commit();
            show(new Fragment_rom());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public so screens can show the close_project item while a project is loaded.
     */
    public void showMenu() {
        menuShown = true;
        invalidateOptionsMenu();
    }

    public void hideMenu() {
        menuShown = false;
        invalidateOptionsMenu();
    }
}
