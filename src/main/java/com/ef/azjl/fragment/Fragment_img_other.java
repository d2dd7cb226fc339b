/*
 * Offers four image actions in a plain list: browse SDpath/img, mount a chosen image, mount an
 * image and copy out its contents, and unmount. The two mount actions pick a file through
 * FileDialog, which calls setPath with that file and tag 1 (mount) or tag 2 (mount and extract).
 * All mount and unmount work runs as shell command arrays through ShellUtils.execCommand, using a
 * busybox binary in the app's files directory, with paths wrapped by shellQuote. On success it
 * opens Activity_zaiTi in browse mode on the resulting folder.
 */
package com.ef.azjl.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;

import java.io.File;

public class Fragment_img_other extends Fragment implements AdapterView.OnItemClickListener,
		FileDialog.pathListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		// The list positions 0 to 3 match the cases in onItemClick.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[]{"文件管理器", "挂载IMG", "挂载IMG并提取","卸载IMG"});
		listView.setAdapter(adapter);
		return listView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		switch (position) {
			case 0:
				// File.list returns null when the folder is missing or is not a directory. An
				// existing empty folder gives an empty array and still opens the browser.
				String[] list = new File(MainActivity.SDpath + "/img").list();
				if (list != null) {
					Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
					intent.putExtra("action", "browse_img");
					startActivity(intent);
				} else {

					Toast.makeText(getActivity(), "IMG目录不存在或者是空的", Toast.LENGTH_SHORT).show();
				}

				break;
			case 1:
				FileDialog.getInstance("请选择img", this, 1).show(getFragmentManager(), "dialog");
				break;
			case 2:
				FileDialog.getInstance("请选择img", this, 2).show(getFragmentManager(), "dialog");
				break;
			case 3:
				// Performs a lazy unmount of the shared mount point. The cd first makes ./busybox
				// resolve to the binary in the app's files directory.
				String[] commands = new String[]{
						"cd " + getActivity().getFilesDir().getPath(),
						"./busybox umount -l " + shellQuote(MainActivity.SDpath + "/img_mount")
				};
				ShellUtils.CommandResult result = ShellUtils.execCommand(commands, true);
				if (result.result == 0) {
					Toast.makeText(getActivity(), "完成", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "错误：" + result.errorMsg, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}


	@Override
	public void setPath(String path, int tag) {
		if (tag == 1) {

			// Both tags use the same mount point, SDpath/img_mount. It is unmounted first so that
			// a newly chosen image replaces any earlier one.
			File file = new File(MainActivity.SDpath + "/img_mount");
			file.mkdirs();
			String[] commands = new String[]{
					"cd " + shellQuote(getActivity().getFilesDir().getPath()),
					"./busybox umount " + shellQuote(file.getPath()),
					"./busybox mount " + shellQuote(path) + " " + shellQuote(file.getPath())};
			ShellUtils.CommandResult result = ShellUtils.execCommand(commands, true);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("提示");
			if (result.result == 0) {
				Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
				intent.putExtra("path", file.getPath());
				intent.putExtra("action", "browse");
				startActivity(intent);
				dialog.setMessage("已成功挂载到 " + file.getPath() + "\n " + "注意：由于权限问题，所以要用安卓精灵自带的文件管理器或者re管理器以root权限访问或者shell方式访问");
			} else {
				dialog.setMessage("错误：" + result.errorMsg);
			}
			dialog.setNegativeButton("好", null);
			dialog.create().show();
		} else if (tag == 2) {
			File file = new File(MainActivity.SDpath + "/img_mount");
			file.mkdirs();
			String[] commands = new String[]{
					"cd " + shellQuote(getActivity().getFilesDir().getPath()),
					"./busybox umount " + shellQuote(file.getPath()),
					"./busybox mount " + shellQuote(path) + " " + shellQuote(file.getPath())};
			ShellUtils.CommandResult result = ShellUtils.execCommand(commands, true);
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("提示");
			if (result.result == 0) {
				File file1 = new File(path);
				String name = file1.getName();
				// The extract folder sits beside the image and is named after it without the last
				// extension. For example, "/sdcard/a/system.img" gives "/sdcard/a/system", and a
				// name with no dot is used unchanged.
				File file2 = new File(file1.getParent(), name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name);
				file2.mkdirs();
				// Copying "img_mount/." brings over the contents of the mounted tree, hidden
				// entries included, rather than the mount folder itself.
				ShellUtils.execCommand("cp -rf " + shellQuote(file.getPath() + "/.") + " " + shellQuote(file2.getPath()), true);
				Intent intent = new Intent(getActivity(), Activity_zaiTi.class);
				intent.putExtra("path", file2.getPath());
				intent.putExtra("action", "browse");
				startActivity(intent);
				dialog.setMessage("已成功挂载到 " + file.getPath() + " 并已提取到 " + file2.getPath() + "\n " + "注意：由于权限问题，所以要用安卓精灵自带的文件管理器或者re管理器以root权限访问或者shell方式访问");
			} else {
				dialog.setMessage("错误：" + result.errorMsg);
			}
			dialog.setNegativeButton("好", null);
			dialog.create().show();
		}
	}

	/**
	 * Wraps s in single quotes and turns each inner quote into '\'' (close the quote, add an
	 * escaped quote, reopen). For example, "it's" becomes 'it'\''s', which the shell reads as one
	 * literal word.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
