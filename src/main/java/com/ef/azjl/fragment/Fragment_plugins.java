/*
 * Lists the entries of the plugins folder under MainActivity.SDpath and lets the user delete one
 * after confirming. onItemClick uses the tapped position as an index into the list field, so that
 * array must stay in the same order as the adapter. After a deletion, initPlugins reads the folder
 * again and sets a new adapter.
 */
package com.ef.azjl.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.Tool;

import java.io.File;

public class Fragment_plugins extends Fragment implements AdapterView.OnItemClickListener {
	ListView listView;
	/**
	 * Holds the names last returned by File.list; it is null when the folder could not be listed.
	 */
	String[] list;
	TextView textView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_plugins, null, false);
		listView = (ListView) v.findViewById(R.id.listView3);
		textView = (TextView) v.findViewById(R.id.textView);
		listView.setOnItemClickListener(this);
		initPlugins();
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage("确定删除该插件?");
		dialog.setNeutralButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getActivity(), "正在删除...", Toast.LENGTH_SHORT).show();
						Tool.deleteDirectory(MainActivity.SDpath + "/plugins/"
								+ list[position]);
						Toast.makeText(getActivity(), "删除完成", Toast.LENGTH_SHORT).show();
						// Reloads the list so that the removed plugin disappears and the list
						// array matches the adapter again.
						initPlugins();
					}
				});
		dialog.setNegativeButton("取消", null);
		dialog.create().show();
	}

	private void initPlugins() {
		File f = new File(MainActivity.SDpath + "/plugins");
		// File.list returns null when the path is not a directory or cannot be read, but an empty
		// folder gives an empty array, which shows an empty list and keeps the text view hidden.
		list = f.list();
		if (list != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_dropdown_item_1line, list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		} else {
			textView.setVisibility(View.VISIBLE);
		}

	}
}
