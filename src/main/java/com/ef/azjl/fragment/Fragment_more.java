/*
 * Shows a grid of nine ROM-tweak tiles and turns each tap into an action on files under
 * MainActivity.ROMpath, either directly or by starting another activity. onCreateView builds one
 * icon/title map per tile, and onItemClick picks the action from the tapped position, so the order
 * of the maps must match the case numbers. Replacing the boot animation takes two steps: tapping
 * tile 1 opens a FileDialog with tag 2, and the picked path later comes back through setPath,
 * which copies that file into place.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.AppListActivity;
import com.ef.azjl.activity.BuildEditorActivity;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.activity.ScriptEditorActivity;
import com.ef.azjl.utils.FileDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_more extends Fragment implements
		AdapterView.OnItemClickListener, FileDialog.pathListener {

	/**
	 * Bound to the inflated GridView in onCreateView and used only there.
	 */
	GridView list;
	/**
	 * Shared by the click cases, each of which overwrites it with a new Intent before starting an
	 * activity.
	 */
	Intent intent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_more, container, false);
		list = (GridView) v.findViewById(R.id.gridView_more);
		// Each map holds the keys "icon" and "title", which the adapter below binds to
		// R.id.list_icon and R.id.list_title; the list index becomes the position passed to
		// onItemClick.
		List<Map<String, Object>> ll = new ArrayList<Map<String, Object>>();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("icon", R.drawable.close_music);
		m.put("title", "关闭开机音乐");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.moblie_open_flash);
		m.put("title", "替换开机动画");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.build_edit);
		m.put("title", "Build优化");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.app_list);
		m.put("title", "APP列表");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.app_list);
		m.put("title", "推广软件列表");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.build_edit);
		m.put("title", "Build编辑器");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.init_manager);
		m.put("title", "Init.d管理器");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.other_youhua);
		m.put("title", "其它优化");
		ll.add(m);
		m = new HashMap<String, Object>();
		m.put("icon", R.drawable.build_edit);
		m.put("title", "刷机脚本编辑器");
		ll.add(m);

		// 创建一个simpleadapter
		SimpleAdapter sa = new SimpleAdapter(getActivity(), ll,
				R.layout.list_icon, new String[] { "icon", "title" }, new int[] {
						R.id.list_icon, R.id.list_title });

		list.setAdapter(sa);
		list.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cases follow the order in which the tiles were added in onCreateView, for example
		// position 5 is the sixth map added.
		switch (position) {

		case 0:
			File f = new File(MainActivity.ROMpath
					+ "/system/media/bootaudio.mp3");
			// If the audio file is missing, nothing is deleted and a different toast is shown
			// instead.
			if (f.exists()) {
				f.delete();
				Toast.makeText(getActivity(), "关闭完成", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "关机音乐已关闭，无需关闭", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case 1:

			// The tag 2 passed here is the value setPath checks before acting on the chosen path.
			FileDialog.getInstance("请选择请选择开机动画!", this, 2).show(getFragmentManager(), "dialog");// 调用FileDialog打开
																// 选择文件

			break;
		case 2:
						 // Activity_zaiTi serves more than one tile, and the "action" extra tells
						 // it which one, "build" here and "tuiguangapplist" at position 4.
						 intent=new Intent(getActivity(),Activity_zaiTi.class);
						 intent.putExtra("action", "build");
						 startActivity(intent);
			break;
		case 3:
			 intent=new Intent(getActivity(),AppListActivity.class);
			 startActivity(intent);
			break;
		case 4:
			 intent= new Intent(getActivity(),Activity_zaiTi.class);
			 intent.putExtra("action", "tuiguangapplist");
			 startActivity(intent);
			break;
		case 5:
			intent = new Intent(getActivity(),
					BuildEditorActivity.class);
			// The target file is passed as the intent's data Uri rather than as an extra.
			intent.setData(Uri.parse(MainActivity.ROMpath + "/system/build.prop"));
			startActivity(intent);
			break;

		case 6:
			
			Toast.makeText(getActivity(), "敬请期待!", Toast.LENGTH_SHORT).show();
			break;
		case 7:
			
			Toast.makeText(getActivity(), "敬请期待!", Toast.LENGTH_SHORT).show();
			break;
		case 8:
			intent = new Intent(getActivity(),
					ScriptEditorActivity.class);
			intent.setData(Uri.parse(MainActivity.ROMpath+ "/META-INF/com/google/android/updater-script"));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void setPath(String path, int tag) {
		// Only callbacks tagged 2, from the boot-animation picker, are handled; any other tag is
		// ignored.
		if (tag == 2) {
			File file = new File(path);
			if (file.exists() & file.isFile()) {
				try {
					File fz = new File(MainActivity.ROMpath
							+ "/system/media/bootanimation.zip");
					// remove the old animation before the new one is written
					fz.delete();
					// The stream is opened in append mode, so the delete above is what keeps the
					// new bytes from being added after an old animation.
					BufferedOutputStream bus = new BufferedOutputStream(
							new FileOutputStream(fz, true));
					FileInputStream FIS = new FileInputStream(file);
					byte[] bb = new byte[1024];
					int i;
					// Copies in 1024-byte chunks; read returns -1 at end of file, and each chunk
					// writes only the i bytes actually read.
					while ((i = FIS.read(bb)) != -1) {
						bus.write(bb, 0, i);
						bus.flush();
					}
					bus.close();
					FIS.close();
					// The picked source file is deleted after a successful copy, so the action
					// moves the file rather than copying it.
					file.delete();
					Toast.makeText(getActivity(), "替换完成", Toast.LENGTH_SHORT)
							.show();
				} catch (FileNotFoundException e) {
					// On failure a stack trace is printed and a toast says so.
					e.printStackTrace();
					Toast.makeText(getActivity(), "替换失败", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "替换失败", Toast.LENGTH_SHORT).show();
				}
			} else
				Toast.makeText(getActivity(), "该开机动画不存在", Toast.LENGTH_SHORT)
						.show();
		}
		
	}
}
