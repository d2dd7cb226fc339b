/*
 * Lists ROM projects, each a subdirectory of MainActivity.SDpath + "/project" whose details come
 * from a SharedPreferences file named after it, and lets the user load, delete or create one.
 * Loading appends the name to the static MainActivity.ROMpath, stores it as "project" in the
 * "rom-project" preferences and swaps in Fragment_rom2. Creating asks for a name and note, then a
 * file picker calls setPath. setPath extracts the chosen zip into ROMpath on a worker thread,
 * requires boot.img, may convert and mount system.new.dat, and reports each step through mhandler
 * messages. Each failure after extraction starts deletes the extracted files and resets ROMpath to
 * SDpath + "/project/".
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.ef.azjl.utils.Tool;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.drakeet.materialdialog.MaterialDialog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public class Fragment_rom extends Fragment implements View.OnClickListener, FileDialog.pathListener,
        AdapterView.OnItemClickListener {
    /**
     * Rows bound by initProject; a row position is also the index used by the click and
     * context-menu handlers.
     */
    ListView rom_project;
    /**
     * One map per project with keys name, version, jixing and beizhu; replaced on each initProject
     * call.
     */
    ArrayList<HashMap<String, String>> list;
    FloatingActionButton button3;
    private TextView no_project;
    /**
     * Set by the new-project dialog and read later by setPath's worker thread, which uses it for
     * the target directory and preference file names.
     */
    private String projectName;
    private String projectBeizhu;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public Fragment_rom() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rom, container, false);
        button3 = (FloatingActionButton) view.findViewById(R.id.button3);
        rom_project = (ListView) view.findViewById(R.id.listView2);
        rom_project.setOnItemClickListener(this);
        registerForContextMenu(rom_project);
        button3.setOnClickListener(this);
        no_project = (TextView) view.findViewById(R.id.no_project);
        // File.list() returns null when the directory is missing or cannot be read; initProject
        // would fail on that, so it is skipped and no_project keeps its layout visibility.
        if (new File(MainActivity.SDpath + "/project").list() != null) {
            initProject();
        }
        return view;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 1 loads and any other id deletes, as onContextItemSelected tests only for 1.
        menu.add(0, 1, 0, "载入该工程");
        menu.add(0, 2, 0, "删除该工程");
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == 1) {
            final String name = list.get(menuInfo.position).get("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("是否载入该工程");
            builder.setNegativeButton("否", null);
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Appends instead of setting, so the result depends on ROMpath's current
                    // value; after a reset to SDpath + "/project/" a project "a" gives SDpath +
                    // "/project/a".
                    MainActivity.ROMpath = MainActivity.ROMpath + name;
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("rom-project", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("project", name);
                    // apply writes to disk asynchronously, unlike the commit used in onItemClick.
                    editor.apply();
                    getActivity().getFragmentManager().beginTransaction().replace(R.id.layout, new Fragment_rom2()).commit();
                    
                }
            });
            builder.create().show();
        } else {
            final String name = list.get(menuInfo.position).get("name");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("是否删除该工程？该操作不可逆！");
            alertDialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list is rebuilt only when the directory was actually removed.
                    if (Tool.deleteDirectory(MainActivity.SDpath + "/project/" + name)) {
                        initProject();
                        Toast.makeText(getActivity(), "已删除！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "删除失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            }).setNegativeButton("取消",null);
            alertDialog.create().show();
        }
        return true;
    }

    /**
     * Rebuilds the list from a fresh listing of the project directory, reading each project's
     * version, jixing and beizhu from its own preference file, with "无" where a key is missing.
     * The directory must exist, since a null listing is not handled here. It runs on the main
     * thread, either directly or through message 5.
     */
    public void initProject() {
        list = new ArrayList<>();
        String[] projectList = new File(MainActivity.SDpath + "/project").list();
        for (int i = 0; i < projectList.length; i++) {
            HashMap<String, String> map = new HashMap<>();
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(projectList[i], Context.MODE_PRIVATE);
            map.put("name", projectList[i]);
            map.put("version", sharedPreferences.getString("version", "无"));
            map.put("jixing", sharedPreferences.getString("jixing", "无"));
            map.put("beizhu", sharedPreferences.getString("beizhu", "无"));
            list.add(map);
        }
        if (projectList.length == 0)//如果工程数为0,则提示没有这一信息
            no_project.setVisibility(View.VISIBLE);
        else
            no_project.setVisibility(View.GONE);
        // The key array and the view id array pair up by position, so name fills project_name,
        // version fills version, and so on.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.rom_project_item,
                new String[]{"name", "version", "jixing", "beizhu"},
                new int[]{R.id.project_name, R.id.version, R.id.jixing, R.id.beizhu});
        rom_project.setAdapter(adapter);
    }

    /**
     * Only button3 has this fragment as its click listener, so every click here opens the
     * new-project dialog.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("新建工程");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view1 = inflater.inflate(R.layout.new_rom_project, null);
        final EditText name = (EditText) view1.findViewById(R.id.editText4);
        final EditText beizhu = (EditText) view1.findViewById(R.id.editText5);
        builder.setView(view1);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("新建", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                projectName = name.getText().toString();
                // The dialog closes on either button, so an empty name shows the toast and the
                // user must open the dialog again.
                if (projectName.equals("") || projectName == null) {
                    Toast.makeText(getActivity(), "请输入工程名", Toast.LENGTH_SHORT).show();
                } else {
                    String path = MainActivity.SDpath + "/project/" + projectName;
                    // A name whose directory already exists is refused, so an import never
                    // extracts into an existing project.
                    if (new File(path).exists() == true) {//判断工程文件夹是否已经存在
                        Toast.makeText(getActivity(), "工程名已存在，请重新输入工程名", Toast.LENGTH_SHORT).show();
                    } else {
                        projectBeizhu = beizhu.getText().toString();
                        // The note is saved only after both name checks pass; the picked file then
                        // arrives in setPath, which ignores the tag.
                        FileDialog.getInstance("请选择ROM!", Fragment_rom.this, 1).show(getFragmentManager(), "dialog");
                    }
                }

            }
        });
        builder.create().show();
    }

    // Quotes a path so the root shell treats it as a single argument
    private static String shellQuote(String s) {
        // Each single quote closes the quoted run, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Runs on the main thread and hands the import to a worker thread. The progress bar goes 0 to
     * 100 during extraction, 101 once the system.new.dat stage is reached or aborted, and 102 at
     * the end, matching the dialog maximum of 102.
     */
    @Override
    public void setPath(final String path, int tag) {
        final File file = new File(path);
        // Message 1 is queued before the thread starts and the handler processes messages in
        // order, so the dialog exists before any message 2, 3 or 6 reaches it.
        if (file.exists() & file.isFile()) {
            mhandler.sendMessage(mhandler.obtainMessage(1, "正在导入ROM..."));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // ROMpath is static and changed here on the worker thread; every failure
                    // branch below puts it back to the project root.
                    MainActivity.ROMpath = MainActivity.ROMpath + projectName;
                    try {
                        ZipFile zipFile = new ZipFile(file);
                        final ProgressMonitor progressMonitor=zipFile.getProgressMonitor();

                        // Polls the zip progress every 500 ms and posts it as message 6. It stops
                        // once the monitor reports 100, or when the extraction ends and interrupts
                        // it (the monitor then goes back to 0, or stops short on an error).
                        final Thread poller = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                while(true){
                                    try {
                                        Thread.sleep(500);
                                        int percent = progressMonitor.getPercentDone();
                                        System.out.println(percent);
                                        mhandler.sendMessage(mhandler.obtainMessage(6,percent));
                                        if(percent>=100)return;
                                    } catch (InterruptedException e) {
                                        return;
                                    }
                                }
                            }
                        });
                        poller.start();
                        try {
                            // The finally block stops the poller whether extraction finishes or
                            // throws a ZipException.
                            zipFile.extractAll(MainActivity.ROMpath);
                        } finally {
                            poller.interrupt();
                        }
                        final File bootImg = new File(MainActivity.ROMpath + "/boot.img");//判断是否为ROM

                        if (bootImg.exists()) {
                            // Edits stay in the editor until the commit at the end, so an import
                            // that fails never writes this project's preferences.
                            SharedPreferences romSp = getActivity().getSharedPreferences(projectName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = romSp.edit();
                            editor.putString("name",projectName);
                            editor.putString("beizhu",projectBeizhu);

                            File systemDat = new File(MainActivity.ROMpath + "/system.new.dat");
                            // Only ROMs that ship system.new.dat get the conversion and mount
                            // step; others go straight to the final step.
                            if (systemDat.exists()) {
                                if(!RootTools.isRootAvailable()){
                                    mhandler.sendMessage(mhandler.obtainMessage(4, "您的设备尚未ROOT，无法挂载system.ext4.img"));
                                    // Fills the bar to 101 before the dialog is cancelled by
                                    // message 3, which is queued last.
                                    mhandler.sendMessage(mhandler.obtainMessage(6,101));

                                    mhandler.sendMessage(mhandler.obtainMessage(2, "正在撤销..."));
                                    Tool.deleteDirectory(MainActivity.ROMpath);
                                    MainActivity.ROMpath = MainActivity.SDpath+"/project/";
                                    mhandler.sendEmptyMessage(5);
                                    mhandler.sendMessage(mhandler.obtainMessage(3));
                                    return;
                                }
                                mhandler.sendMessage(mhandler.obtainMessage(6,101));
                                mhandler.sendMessage(mhandler.obtainMessage(2, "正在解system.new.dat..."));

                                // Converts the dat file, using system.transfer.list, into
                                // system.ext4.img beside it; a false result undoes the import.
                                boolean systemDatLog = Tool.sdat2img(MainActivity.ROMpath + "/system.transfer.list", MainActivity.ROMpath + "/system.new.dat", MainActivity.ROMpath + "/system.ext4.img");
                                if (systemDatLog) {
                                    File tempSystemImg = new File(MainActivity.ROMpath+"/tmp/system");
                                    tempSystemImg.mkdirs();

                                    // commands[0] changes to the app's files directory, where
                                    // busybox is run as ./busybox; it is reused below so umount
                                    // runs from the same place.
                                    String[] commands = new String[]{"cd " + getActivity().getFilesDir().getPath(), "./busybox mount "+shellQuote(MainActivity.ROMpath+"/system.ext4.img")+" "+shellQuote(tempSystemImg.getPath())};
                                    ShellUtils.CommandResult commandResult = ShellUtils.execCommand(commands, true);
                                    // A non-zero exit code counts as a failed mount and undoes the
                                    // whole import.
                                    if (commandResult.result != 0) {
                                        mhandler.sendMessage(mhandler.obtainMessage(4, "system.img挂载失败"));
                                        Tool.deleteDirectory(MainActivity.ROMpath);
                                        MainActivity.ROMpath = MainActivity.SDpath+"/project/";
                                        mhandler.sendEmptyMessage(5);
                                        mhandler.sendMessage(mhandler.obtainMessage(3));
                                        return;
                                    }

                                    // ROMpath already exists, so cp -r puts the mounted tree at
                                    // ROMpath/system. The image is then unmounted, so the delete
                                    // below removes the empty mount point.
                                    ShellUtils.execCommand(new String[]{"cp -rf "+shellQuote(tempSystemImg.getPath())+" "+shellQuote(MainActivity.ROMpath),
                                            commands[0], "./busybox umount "+shellQuote(tempSystemImg.getPath())}, true);
                                    tempSystemImg.delete();
                                } else {
                                    mhandler.sendMessage(mhandler.obtainMessage(4, "system.new.dat解包失败"));
                                    mhandler.sendMessage(mhandler.obtainMessage(2, "正在撤销..."));
                                    Tool.deleteDirectory(MainActivity.ROMpath);
                                    MainActivity.ROMpath=MainActivity.SDpath+"/project/";
                                    mhandler.sendEmptyMessage(5);
                                    mhandler.sendMessage(mhandler.obtainMessage(3));
                                    return;
                                }

                            }

                            // 102 equals the dialog maximum, so the bar shows full.
                            mhandler.sendMessage(mhandler.obtainMessage(6,102));
                            mhandler.sendMessage(mhandler.obtainMessage(2, "正在完成最后的工作..."));
                            mhandler.sendMessage(mhandler.obtainMessage(4, "正在完成最后的工作..."));
                            editor.commit();
                            // Marks the new project as current, the same preference a manual load
                            // writes.
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("rom-project", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor1 = sharedPreferences.edit();
                            editor1.putString("project", projectName);
                            editor1.commit();

                            // Reloads the list so the new project appears, before the screen
                            // switches away.
                            mhandler.sendEmptyMessage(5);
                            // Opens the imported project the same way a manual load does, on the
                            // main thread after messages 4 and 5, which still need this fragment.
                            // Not once the screen is gone; while the app is in the background
                            // (its state saved) the change is still made.
                            mhandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().getFragmentManager().beginTransaction().replace(R.id.layout, new Fragment_rom2()).commitAllowingStateLoss();
                                    }
                                }
                            });
                            // Queued after the posted switch, so the dialog is cancelled once
                            // Fragment_rom2 has been put in.
                            mhandler.sendMessage(mhandler.obtainMessage(3));

                        } else {
                            // No boot.img means the archive is not treated as a ROM, and
                            // everything it extracted is removed.
                            Tool.deleteDirectory(MainActivity.ROMpath);
                            MainActivity.ROMpath = MainActivity.SDpath+"/project/";
                            mhandler.sendEmptyMessage(5);
                            mhandler.sendMessage(mhandler.obtainMessage(4, "请不要导入非ROM！"));
                            mhandler.sendMessage(mhandler.obtainMessage(3));
                        }
                    } catch (ZipException e) {
                        Log.i("tag", e.toString());
                        // A zip error is undone like the other failures: the extracted files are
                        // deleted and ROMpath goes back to the project root.
                        mhandler.sendMessage(mhandler.obtainMessage(4, "解压错误，请检查SD卡空间是否充足"));
                        Tool.deleteDirectory(MainActivity.ROMpath);
                        MainActivity.ROMpath = MainActivity.SDpath+"/project/";
                        mhandler.sendEmptyMessage(5);
                        mhandler.sendMessage(mhandler.obtainMessage(3));
                    }
                }
            }).start();
        } else {
            // A missing file only shows a toast; no dialog is opened and ROMpath is not changed.
            mhandler.sendMessage(mhandler.obtainMessage(4, "该ROM不存在!"));
        }
    }

    /**
     * Created while the fragment is built on the main thread, so every message and posted Runnable
     * runs there. Codes: 1 shows the progress dialog titled with obj, 2 sets its message, 3
     * cancels it, 4 shows obj as a toast, 5 reloads the list, 6 sets the progress to obj.
     */
    private Handler mhandler = new Handler() {
        // Exists only after message 1, so messages 2, 3 and 6 rely on it having come first.
        ProgressDialog pd;

        @Override
        public void handleMessage(Message msg) {
            // Once the screen is gone (e.g. rotated) there is no list to reload and no toast.
            if (getActivity() == null && (msg.what == 4 || msg.what == 5)) {
                return;
            }
            switch (msg.what) {
                case 1:
                    pd = new ProgressDialog(getActivity());
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMax(102);
                    pd.setTitle((String) msg.obj);
                    pd.setMessage("正在解包");
                    pd.setCancelable(false);
                    pd.setIndeterminate(false);
                    pd.show();
                    break;
                case 2:
                    pd.setMessage((String) msg.obj);
                    break;
                case 3:
                    pd.cancel();
                    break;
                case 4:
                    Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    initProject();
                    break;
                case 6:
                    // obj is an Integer that obtainMessage boxed from the int percentage.
                    pd.setProgress((Integer) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Loads the tapped project the same way as the context-menu load, but through a MaterialDialog
     * whose buttons must dismiss it themselves, and with a synchronous commit.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String name = list.get(position).get("name");
        final MaterialDialog dialog = new MaterialDialog(getActivity());
        dialog.setMessage("是否载入该工程");
        dialog.setNegativeButton("否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("是", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.ROMpath = MainActivity.ROMpath + name;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("rom-project", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("project", name);
                editor.commit();
                getActivity().getFragmentManager().beginTransaction().replace(R.id.layout, new Fragment_rom2()).commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
