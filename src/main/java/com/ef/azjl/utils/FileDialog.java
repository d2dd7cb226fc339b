/*
 * A dialog that lets the user browse storage to pick a file, pick a folder or choose where to
 * save. It hands the result and the caller's tag to a Serializable pathListener. The three factory
 * methods put the title, optional start folder and file name, listener, tag and a mode (0 file, 1
 * save, 2 folder) into the arguments bundle, and onCreateDialog reads them back. initFile fills
 * the list for a folder and writes that folder into the path field. That field then acts as the
 * current location for the up button, item taps and the positive button.
 */
package com.ef.azjl.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Holds the "type" argument: 0 picks a file, 1 saves, 2 picks a folder.
     */
    private int DialogType = 0;
    private ImageButton browse_up;
    private EditText fileName;
    private ListView listView;
    pathListener listener;
    private EditText path;
    /**
     * Echoed back to the listener so that one listener can tell several dialogs apart.
     */
    private int tag;

    //文件夹选择
    public static FileDialog getInstance(String title, String initPath, pathListener listener, int tag) {
        // Folder mode. The listener is carried in the bundle as a Serializable, which is why
        // pathListener extends Serializable.
        FileDialog dialog = new FileDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("initPath", initPath);
        bundle.putSerializable("listener", listener);
        bundle.putInt("tag", tag);
        bundle.putInt("type", 2);
        dialog.setArguments(bundle);
        return dialog;
    }

    //文件选择
    public static FileDialog getInstance(String title, pathListener listener, int tag) {
        // File mode stores no initPath, so onCreateDialog takes the browse-only branch, which
        // starts at external storage. A file is then chosen only by tapping it.
        FileDialog dialog = new FileDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putSerializable("listener", listener);
        bundle.putInt("tag", tag);
        bundle.putInt("type", 0);
        dialog.setArguments(bundle);
        return dialog;
    }

    //保存文件
    public static FileDialog getInstance(String title, String initPath, String fileName, pathListener listener, int tag) {
        // Save mode. The fileName argument prefills the name field.
        FileDialog dialog = new FileDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("initPath", initPath);
        bundle.putString("fileName", fileName);
        bundle.putSerializable("listener", listener);
        bundle.putInt("tag", tag);
        bundle.putInt("type", 1);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The arguments are read back each time the dialog is built, so the fields match the
        // factory call.
        listener = (pathListener) getArguments().getSerializable("listener");
        builder.setTitle(getArguments().getString("title"));
        tag = getArguments().getInt("tag");
        DialogType = getArguments().getInt("type");
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_file_dialog, null);
        fileName = view.findViewById(R.id.fileName_edit);
        listView = view.findViewById(R.id.listView);
        browse_up = view.findViewById(R.id.browse_up);
        path = view.findViewById(R.id.editText3);
        listView.setOnItemClickListener(this);
        // A null or empty initPath gives a browse-only dialog: the name field and its label are
        // hidden, listing starts at external storage, and only Cancel is offered. This applies
        // whatever the type is.
        if (getArguments().getString("initPath") == null || getArguments().getString("initPath").equals("")) {
            //文件、文件夹选择
            fileName.setVisibility(View.GONE);
            view.findViewById(R.id.fileName).setVisibility(View.GONE);
            initFile(Environment.getExternalStorageDirectory());
            browse_up.setOnClickListener(this);
            builder.setView(view);
            builder.setNegativeButton("取消", null);
        } else {
            initFile(new File(getArguments().getString("initPath")));
            browse_up.setOnClickListener(this);
            // In folder mode no fileName argument was stored, but the field is hidden just below.
            fileName.setText(getArguments().getString("fileName"));
            builder.setNegativeButton("取消", null);
            if (DialogType == 2) {//文件夹选择
                fileName.setVisibility(View.GONE);
                view.findViewById(R.id.fileName).setVisibility(View.GONE);
                builder.setPositiveButton("选择该文件夹", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the folder shown in the path field, not a tapped row.
                        listener.setPath(path.getText().toString(), tag);
                    }
                });
            } else {
                // In save mode the result is the path field text plus "/" plus the typed name; an
                // empty name only raises a toast.
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //文件名为空报错
                        if (fileName.getText().toString().isEmpty()) {
                            Toast.makeText(getActivity(), "请输入文件名", Toast.LENGTH_SHORT).show();
                        } else
                            listener.setPath(path.getText().toString() + "/" + fileName.getText().toString(), tag);
                    }
                });
            }
            builder.setView(view);
        }
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Goes up one level by cutting the path text at its last "/". For "/storage/emulated/0"
        // the index is 17 and "/storage/emulated" is opened. When the only slash is the leading
        // one, the index is 0 and nothing changes, so browsing stops at a first-level folder.
        int index = path.getText().toString().lastIndexOf("/");
        if (index != 0) {
            initFile(new File(path.getText().toString().substring(0, index)));
        }
    }

    public void initFile(File path) {
        // File.list returns null when path is not a readable directory. The list then stays empty,
        // but the path field is still updated.
        String file[] = path.list();
        List<Map<String, Object>> list = new ArrayList<>();
        if (file != null) {
            // Sorted with String order, so uppercase names come before lowercase ones. All
            // directories are added first, then files, each group in that sorted order.
            Arrays.sort(file);
            for (int i = 0; i < file.length; i++) {
                Map<String, Object> map = new HashMap<>();
                File f = new File(path.getPath(), file[i]);
                if (f.isDirectory()) {
                    map.put("icon", R.drawable.directory);
                    map.put("fileName", file[i]);
                    list.add(map);
                }
            }
            // Folder mode lists only directories.
            if (DialogType != 2) {//非文件夹选择时列出文件
                for (int i = 0; i < file.length; i++) {
                    Map<String, Object> map = new HashMap<>();
                    File f = new File(path.getPath(), file[i]);
                    if (f.isFile()) {
                        map.put("icon", R.drawable.file);
                        map.put("fileName", file[i]);
                        list.add(map);
                    }
                }
            }
        }
        // The map keys fileName and icon are bound to the row's title and icon views.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), list, R.layout.list_icon2, new String[]{"fileName", "icon"}, new int[]{R.id.list_title, R.id.list_icon});
        listView.setAdapter(simpleAdapter);
        // The parameter shadows the field, hence this.path for the text box.
        this.path.setText(path.getPath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rebuilds the full path from the path field and the tapped row's title.
        TextView fileName = view.findViewById(R.id.list_title);
        File selectPath = new File(path.getText().toString(), fileName.getText().toString());
        if (selectPath.isDirectory())
            initFile(selectPath);
        else {
            // In file mode a tapped file is reported and the dialog closes. In any other mode it
            // only raises a toast, so tapping never picks an existing file.
            if (DialogType == 0) {//文件选择
                listener.setPath(path.getText().toString() + "/" + fileName.getText().toString(), tag);
                this.dismiss();
            } else {
                Toast.makeText(getActivity(), "不能选择该文件，该文件已存在", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the chosen path and the tag given to the factory.
     */
    public interface pathListener extends Serializable {
        void setPath(String path, int tag);
    }
}
