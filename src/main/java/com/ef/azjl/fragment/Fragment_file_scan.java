/*
 * Lists a directory in a grid and lets the user enter, open, delete or rename its entries.
 * initFile runs ls on a path, turns each output line into a row of name and icon, installs the
 * adapter, records currentPath and reports that path to the registered pathListener. Clicking a
 * directory runs initFile on it. Clicking a file starts an ACTION_VIEW intent with a MIME type
 * guessed from its extension. The long-press menu deletes or renames the entry under currentPath
 * and then relists. currentPath is set only by initFile, so clicks and menu actions rely on a
 * listing having been shown first.
 */
package com.ef.azjl.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.utils.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fragment_file_scan extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds the directory the grid currently shows. It is written by initFile after each listing
	 * and joined with entry names by the click and menu handlers.
	 */
	private String currentPath;
	private pathListener listener;
	private String initPath = null;
	private static Fragment_file_scan file_scan = null;
	GridView gridView;

	/**
	 * Reuses one shared instance and replaces its arguments on each call.
	 */
	public static Fragment_file_scan getInstance(String initPath) {
		Bundle bundle = new Bundle();
		bundle.putString("initPath", initPath);
		if (file_scan == null)
			file_scan = new Fragment_file_scan();
		file_scan.setArguments(bundle);
		return file_scan;
	}

	/**
	 * Callback that receives the path of each directory initFile lists.
	 */
	public interface pathListener extends Serializable {
		void setPath(String path);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_file_scan, container, false);
		gridView = (GridView) v.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		// Without arguments, the listing starts at external storage. With arguments, the stored
		// initPath is listed as it is.
		if (getArguments() == null) 
			initFile(Environment.getExternalStorageDirectory());
		else {
			initPath = getArguments().getString("initPath", null);
			initFile(new File(initPath));
		}
		registerForContextMenu(gridView);
		return v;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids 1 (delete) and 2 (rename) are the cases matched in onContextItemSelected.
		menu.add(0, 1, 0, "删除");
		menu.add(0, 2, 0, "重命名");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		SimpleAdapter adapter = (SimpleAdapter) gridView.getAdapter();
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(info.position);
		// The entry name is taken from the adapter row at the long-pressed position and joined to
		// the directory being shown.
		final String file = currentPath + "/" + map.get("fileName");
		switch (item.getItemId()) {
		case 1:
			File file2 = new File(file);
			// Plain files are deleted directly, and anything else is handed to
			// Tool.deleteDirectory. The listing is refreshed only when the delete reports success.
			if (file2.isFile()) {
				if (file2.delete()) {
					Toast.makeText(getActivity(), "删除成功",
							Toast.LENGTH_SHORT).show();
					initFile((new File(currentPath)));
				} else {
					Toast.makeText(getActivity(), "删除失败",
							Toast.LENGTH_SHORT).show();
				}
			}
			else {
				if (Tool.deleteDirectory(file)) {
					Toast.makeText(getActivity(), "删除成功",
							Toast.LENGTH_SHORT).show();
					initFile((new File(currentPath)));
				} else {
					Toast.makeText(getActivity(), "删除失败",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 2:
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("重命名");
			final EditText editText = new EditText(getActivity());
			editText.setText(map.get("fileName"));
			dialog.setView(editText);
			dialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Renames the entry within the same directory using the edited text, then
					// relists whether or not renameTo returned true.
					new File(file).renameTo(new File(currentPath + "/" +editText.getText()));
					initFile(new File(currentPath));
					dialog.cancel();
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
		// Returning true marks every menu selection as handled.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The clicked entry is found by the name in the row's title view, taken relative to
		// currentPath.
		TextView textView = (TextView) view.findViewById(R.id.list_title);
		File file = new File(currentPath, textView.getText().toString());
		if (file.isDirectory())
			initFile(file);
		else {
			openFile(file);
		}
	}

	public void setPathListener(pathListener listener) {
		this.listener = listener;
	}

	public void initFile(File path) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// Reads the ls output line by line until the stream ends. If an IOException occurs,
			// the rows gathered so far are still shown.
			Process ps = Runtime.getRuntime().exec(new String[]{"ls", "-F", path.getPath()});
			InputStreamReader isr = new InputStreamReader(ps.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				// The type is the text before the first space, the name all after it: "- my
				// notes.txt" gives type "-" and name "my notes.txt". Only types "d", "ld" (folder
				// icon) and "-" (file icon) are kept; other lines are dropped.
				Pattern pattern = Pattern.compile("([^ ]*) (.*)");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					if (matcher.group(1).equals("d")) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("fileName", matcher.group(2));
						map.put("icon", R.drawable.directory);
						list.add(map);
					} else if (matcher.group(1).equals("-")) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("fileName", matcher.group(2));
						map.put("icon", R.drawable.file);
						list.add(map);
					} else if (matcher.group(1).equals("ld")) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("fileName", matcher.group(2));
						map.put("icon", R.drawable.directory);
						list.add(map);
					}
				}
			}
			br.close();
			ps.destroy();
		} catch (IOException e) {

		}
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), list,
				R.layout.list_icon3, new String[] { "fileName", "icon" },
				new int[] { R.id.list_title, R.id.list_icon });
		gridView.setAdapter(adapter);
		// currentPath changes only after the new adapter is set, and the listener then hears that
		// path. Fragment_file_browse relies on this to keep its path field in step.
		currentPath = path.getPath();
		if (listener != null)
			listener.setPath(currentPath);
	}

	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	private String getMIMEType(File file) { // 获取文件类型
		String type = "*";
		String fName = file.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("mp4") || end.equals("3gp")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("png") || end.equals("jpeg")
				|| end.equals("bmp") || end.equals("gif")) {
			type = "image";
		} else if (end.equals("txt") || end.equals("rc")) {
			type = "text";
		}else if (end.equals("prop")){
			type = "prop";
		} else {
			type = "*";
		}
		type += "/*";
		return type;
	}

}
