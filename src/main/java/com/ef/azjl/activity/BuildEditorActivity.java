/*
 * Opens the .prop file named by the launching intent's data path and lists its key=value lines in
 * a RecyclerView. Tapping an item edits its value, a long press deletes it, and the floating
 * button adds one. The whole text lives in buildText and the items live in the adapter. Deletes
 * and additions rewrite buildText at once, while value edits are only recorded in changedKey and
 * merged into the text when saving. Saving is offered from the menu or the back button through a
 * Snackbar action. /system/build.prop is copied into place by a root shell on a worker thread; any
 * other path is written directly.
 */
package com.ef.azjl.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.adapter.BuildInfoAdapter2;
import com.ef.azjl.model.BuildInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BuildEditorActivity extends AppCompatActivity {

    private RecyclerView listInfo;
    /**
     * Item positions stored in changedKey index into this adapter's list.
     */
    private BuildInfoAdapter2 adapter;
    /**
     * isModified is set by every edit, addition and delete, and cleared only after a successful
     * save that did not come from the back button. isBackPressed is set only by onBackPressed and
     * reset only in initListInfo, so once set, any later successful save also finishes.
     */
    private boolean isModified, isBackPressed;
    /**
     * Empty when the intent carries no data or no path. It is used for reading, writing, the
     * toolbar title and the root-path check.
     */
    private String filePath;
    /**
     * Every line ends with "\n". It is replaced on delete and save, and appended to on add.
     */
    private StringBuilder buildText;
    /**
     * Each entry is {key, adapter position as a string}. Deletes and additions are not recorded
     * here; isModified covers all three, and the back button checks it.
     */
    private List<String[]> changedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_edit_view);
        // A null data URI or null path becomes "", which fails the suffix check below, so the
        // activity closes.
        filePath = getIntent().getData() == null ? "" : getIntent().getData().getPath() == null ? "" : getIntent().getData().getPath();
        if (!filePath.endsWith(".prop")) {
            Toast.makeText(this, "请选择正确的文件！", Toast.LENGTH_SHORT).show();
            // Neither the toolbar nor the list is set up on this path.
            finish();
        } else {
            initToolBar();
            initListInfo();
        }
    }

    private void initListInfo() {
        isBackPressed = false;
        changedKey = new ArrayList<>();
        listInfo = (RecyclerView) findViewById(R.id.list_info);
        listInfo.setLayoutManager(new LinearLayoutManager(this));
        // initBuildInfo reads the file and fills buildText before the adapter exists, so every
        // handler below can rely on buildText.
        listInfo.setAdapter(adapter = new BuildInfoAdapter2(this, R.layout.build_edit_recycler_item, initBuildInfo(new ArrayList<BuildInfo>())));
        adapter.setOnItemClickListener(new BuildInfoAdapter2.OnItemClickListener() {
            @Override
            public void onClick(String key, final String value, final int pos) {

                AlertDialog.Builder builder = new AlertDialog.Builder(BuildEditorActivity.this);
                final EditText editText = new EditText(BuildEditorActivity.this);
                editText.setSingleLine();
                editText.setText(value);
                builder.setView(editText);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An unchanged value records nothing, so isModified keeps its earlier
                        // state.
                        if (!editText.getText().toString().equals(value)) {
                            adapter.getItem(pos).setValue(editText.getText().toString());
                            adapter.notifyItemChanged(pos);
                            // A position can be recorded twice. save reads the current key and
                            // value from the adapter for each record, so repeats write the same
                            // line.
                            changedKey.add(new String[]{adapter.getItem(pos).getKey(), String.valueOf(pos)});
                            isModified = true;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });
        adapter.setOnLongClickListener(new BuildInfoAdapter2.OnLongClickListener() {
            @Override
            public void onLongClick(final String key, final String value, final int pos) {
                new AlertDialog.Builder(BuildEditorActivity.this).setMessage("确定删除:\n" + key + "=" + value + "?").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Comment lines and lines without '=' are dropped here. After this delete,
                        // buildText holds only entry lines, and later saves write the file without
                        // its comments.
                        String[] tmp = buildText.toString().split("\n");
                        List<String> data = new ArrayList<>();
                        for (String t : tmp) {
                            if (!t.startsWith("#") && t.contains("=")) {
                                data.add(t);
                            }
                        }
                        adapter.removeItem(pos);
                        // The line removed is the one at the same index as the adapter item.
                        data.remove(pos);
                        // Later entries move up one place: their recorded edits follow them, and
                        // the edits of the deleted entry are dropped.
                        for (Iterator<String[]> it = changedKey.iterator(); it.hasNext(); ) {
                            String[] changed = it.next();
                            int changedPos = Integer.parseInt(changed[1]);
                            if (changedPos == pos) {
                                it.remove();
                            } else if (changedPos > pos) {
                                changed[1] = String.valueOf(changedPos - 1);
                            }
                        }
                        // Each remaining entry line is rewritten with a trailing "\n".
                        buildText = new StringBuilder();
                        for (String s : data) {
                            buildText.append(s).append("\n");
                        }
                        isModified = true;
                        Snackbar.make(findViewById(R.id.root), "删除成功！", Snackbar.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    private void initToolBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the text after the last '/': "/system/build.prop" gives "build.prop". A
        // path with no '/' gives lastIndexOf -1, so the whole path is used.
        mToolbar.setTitle(filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()));
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(BuildEditorActivity.this).inflate(R.layout.build_edit_dialog_view, null, false);
                final EditText key = (EditText) view.findViewById(R.id.key);
                final EditText value = (EditText) view.findViewById(R.id.value);
                new AlertDialog.Builder(BuildEditorActivity.this).setTitle("添加一个项目").setView(view).setPositiveButton("添加", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyS = key.getText().toString();
                        String valueS = value.getText().toString();
                        // Only emptiness is checked; the key is not compared with existing
                        // entries.
                        if (!keyS.isEmpty() && !valueS.isEmpty()) {
                            adapter.addItem(keyS, valueS);
                            // The new line always goes at the end of buildText, wherever the
                            // adapter places the item.
                            buildText.append(keyS).append("=").append(valueS).append("\n");
                            isModified = true;
                            Snackbar.make(findViewById(R.id.root), "添加成功!", Snackbar.LENGTH_SHORT).show();
                            // Scrolls to the top of the list after the addition.
                            listInfo.smoothScrollToPosition(0);
                        } else {
                            Snackbar.make(findViewById(R.id.root), "添加失败，没有填写键或值", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
    }

    /**
     * Every line is kept in buildText with "\n". Only non-comment lines containing '=' become
     * items. A file that cannot be read whole closes the editor, so no save writes a part of it
     * back.
     */
    private List<BuildInfo> initBuildInfo(List<BuildInfo> buildInfoList) {
        BufferedReader reader = null;
        try {
            buildText = new StringBuilder();
            reader = new BufferedReader(new FileReader(filePath));
            // readLine strips line endings, and the appended "\n" means saves write "\n"-ended
            // lines.
            for (String tmp; (tmp = reader.readLine()) != null; ) {
                buildText.append(tmp).append("\n");
                if (!tmp.startsWith("#") && tmp.contains("=")) {
                    // The value is everything after the first '='. "a=b=c" gives value "b=c", and
                    // "a=" gives "".
                    String[] tmp2 = tmp.split("=", 2);
                    buildInfoList.add(new BuildInfo(tmp2[0], tmp2.length > 1 ? tmp2[1] : ""));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "读取失败", Toast.LENGTH_SHORT).show();
            finish();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ((CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout)).setTitle(buildInfoList.size() + "个项目");
        return buildInfoList;
    }


    /**
     * Shows an indefinite Snackbar, and nothing is written until its action is tapped. The changed
     * entries are then merged into the text, and the result is written either by the root copy or
     * directly.
     */
    private void save() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root), R.string.save_changed, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snackbar.setAction(R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // split drops trailing empty strings, so the final "\n" adds no extra empty line
                // on write.
                final String[] buildText2 = buildText.toString().split("\n");
                for (String[] tmp : changedKey) {
                    for (int index = 0; index < buildText2.length; index++) {
                        // Matches the first line whose key, the text before its first '=', is
                        // this key. That whole line is replaced with key=value.
                        if (buildText2[index].startsWith(tmp[0] + "=")) {
                            // The new line is built from the adapter item at the recorded
                            // position, not from the key in tmp[0].
                            buildText2[index] = adapter.getItem(Integer.parseInt(tmp[1])).getKey() + "=" + adapter.getItem(Integer.parseInt(tmp[1])).getValue();
                            break;
                        }
                    }
                }
                // The text now holds the edits, so a later save keeps them.
                buildText = new StringBuilder();
                for (String line : buildText2) {
                    buildText.append(line).append("\n");
                }

                // Only this exact path goes through the root shell copy, on a worker thread, as
                // the shell may wait for root. Any other path is written directly.
                if (filePath.equals("/system/build.prop")) {
                    // The thread gets buildText2 as it stands now, so later edits on the main
                    // thread do not change what it writes.
                    new Thread() {
                        @Override
                        public void run() {
                            save2(buildText2);
                        }
                    }.start();
                } else {
                    FileWriter fileWriter = null;
                    boolean saved = false;
                    try {
                        // FileWriter truncates the file before writing the lines.
                        fileWriter = new FileWriter(filePath);
                        for (String tmp : buildText2) {
                            fileWriter.write(tmp + "\n");
                        }
                        fileWriter.flush();
                        saved = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fileWriter != null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // This is in finally, so it runs after any write outcome. A failed write
                        // keeps the edits; a saved one clears them, so the next back press
                        // finishes without saving again.
                        if (!saved) {
                            showSnackBar("保存失败");
                        } else if (isBackPressed) {
                            finish();
                        } else {
                            showSnackBar(getString(R.string.successfully_modified));
                            changedKey.clear();
                            isModified = false;
                        }
                    }
                }
            }
        }).setActionTextColor(getResources().getColor(android.R.color.holo_orange_light)).show();

    }

    /**
     * Writes the lines to temp.p in the cache directory, then has a root shell copy that file over
     * /system/build.prop. Runs on a worker thread; the outcome is shown on the main thread.
     */
    private void save2(String[] buildText) {
        FileWriter fileWriter = null;
        boolean saved = false;
        try {
            fileWriter = new FileWriter(getCacheDir().getPath() + "/temp.p");
            for (String tmp : buildText) {
                fileWriter.write(tmp + "\n");
            }
            fileWriter.flush();
            // saved becomes true only if the write reached this point and the shell copy reported
            // success.
            saved = copyBuildFile();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A final copy of saved, so the Runnable can read it.
            final boolean ok = saved;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!ok) {
                        showSnackBar("保存失败，只读的文件系统");
                    } else if (isBackPressed) {
                        finish();
                    } else {
                        showSnackBar(getString(R.string.successfully_modified));
                        changedKey.clear();
                        isModified = false;
                    }
                }
            });
        }
    }

    /**
     * Starts "su" and sends three commands on its stdin: write the cache file over
     * /system/build.prop, set its mode to 644, then exit. It returns true only when the shell's
     * exit status is 0. Any exception, including a failed start of su, gives false.
     */
    private boolean copyBuildFile() {
        boolean code = true;
        PrintWriter printWriter = null;
        try {
            Process process;
            process = Runtime.getRuntime().exec("su");
            // autoflush is true, so each println reaches the shell at once.
            printWriter = new PrintWriter(new OutputStreamWriter(process.getOutputStream()), true);
            printWriter.println("cat " + getCacheDir().getPath() + "/temp.p > /system/build.prop");
            printWriter.println("chmod 644 /system/build.prop");
            printWriter.println("exit");
            // Reads and discards the shell's stdout until it closes, so the shell cannot block on
            // a full output pipe.
            new Thread() {
                @Override
                public void run() {
                    InputStream is = process.getInputStream();
                    int pos = 0;
                    try {
                        while (is.read() != -1) {
                            pos++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Collects stderr in chunks of up to 64 bytes and logs it under the tag "error" when
            // the stream ends or fails.
            new Thread() {
                @Override
                public void run() {
                    InputStream is = process.getErrorStream();
                    byte[] data = new byte[64];
                    StringBuilder sb = new StringBuilder();
                    int pos;
                    try {
                        while ((pos = is.read(data)) != -1) {
                            sb.append(new String(data, 0, pos));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Log.e("error", sb.toString());
                    }
                }
            }.start();
            // Blocks the calling thread until the shell exits. Here that is the worker thread
            // that save starts.
            int c = process.waitFor();
            process.destroy();
            // The shell ends with "exit" and no status, so its status is that of its last command,
            // chmod.
            code = c == 0;
        } catch (Exception e) {
            e.printStackTrace();
            code = false;
        } finally {
            if (printWriter != null) {
                try {
                    printWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.build_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // With nothing modified, no save prompt is shown.
                if (isModified) {
                    save();
                } else {
                    showSnackBar(getString(R.string.no_change));
                }
                break;
            case android.R.id.home:
                // The Up button takes the same path as back, including its save prompt.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Any unsaved edit, addition or delete offers a save here. isBackPressed makes the save
        // flow finish the activity after writing.
        if (!isModified) {
            finish();
        } else {
            isBackPressed = true;
            save();
        }
    }

    /**
     * Shows a long Snackbar with the primary colour as its background.
     */
    private void showSnackBar(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root), text, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }


}
