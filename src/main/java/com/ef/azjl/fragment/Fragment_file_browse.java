/*
 * Wraps a Fragment_file_scan listing with a path field and an up button. At view creation it adds
 * the scan fragment into R.id.fragment, starting at the initPath argument, and registers itself as
 * the scan's listener. From then on, every directory the scan lists is written into the field. The
 * up button cuts the field's text at its last slash and asks the scan to list that parent.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ef.azjl.R;

import java.io.File;

public class Fragment_file_browse extends Fragment implements View.OnClickListener, Fragment_file_scan.pathListener {

	private Fragment_file_scan scan;
	private ImageButton browse_up;
	private static Fragment_file_browse file_browse = null;
	private EditText path;
	
	/**
	 * Reuses one shared instance and replaces its arguments on each call, so every caller receives
	 * the same fragment.
	 */
	public static Fragment getInstance(String initPath) {
		Bundle bundle = new Bundle();
		bundle.putString("initPath", initPath);
		if (file_browse == null) {
			file_browse = new Fragment_file_browse();
		}
		file_browse.setArguments(bundle);
		return file_browse;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_file_browse, container, false);
		Bundle arguments = getArguments();
		if (arguments != null) {
			scan = Fragment_file_scan.getInstance(arguments.getString("initPath", null));
		}else {
			scan = new Fragment_file_scan();
		}
		getFragmentManager().beginTransaction().add(R.id.fragment, scan).commit();
		scan.setPathListener(this);
		browse_up = (ImageButton) v.findViewById(R.id.browse_up);
		path = (EditText) v.findViewById(R.id.editText3);
		browse_up.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// For example, "/sdcard/Download" gives lastSlash 7, so "/sdcard" is listed. At "/sdcard"
		// lastSlash is 0, so nothing happens and "/" is never listed this way.
		int lastSlash = path.getText().toString().lastIndexOf("/");
		if (lastSlash > 0)
			scan.initFile(new File(path.getText().toString().substring(0, lastSlash)));
	}

	@Override
	public void setPath(String path) {
		this.path.setText(path);
	}

}
