/*
 * Lets the user back up the recovery, boot or system partition to a file they choose. Each button
 * first makes sure a backup folder exists under MainActivity.SDpath. It then opens a FileDialog
 * with a default file name and a tag: 1 for recovery, 2 for boot, 3 for system. The dialog calls
 * setPath back with the chosen path and that tag, and setPath runs the matching BlockManager
 * backup and reports the outcome. Recovery and boot backups run on the calling thread, while the
 * system backup runs on a new thread that prepares its own Looper to show its message.
 */
package com.ef.azjl.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.BlockManager;
import com.ef.azjl.utils.FileDialog;

import java.io.File;

public class Fragment_backup extends Fragment implements View.OnClickListener, FileDialog.pathListener {

	private Button backupSystem;
	private Button backupRec;
	private Button backupBoot;
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fragment_backup, container, false);
		backupSystem = (Button) view.findViewById(R.id.button4);
		backupRec = (Button) view.findViewById(R.id.button8);
		backupBoot = (Button) view.findViewById(R.id.button9);
		backupSystem.setOnClickListener(this);
		backupRec.setOnClickListener(this);
		backupBoot.setOnClickListener(this);
		return view;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button8:
			// The backup folder is created before the dialog opens so the dialog can start inside
			// an existing directory. The dialog offers recovery.img as the default name and
			// carries tag 1, which setPath maps back to the recovery backup.
			File file1 = new File(MainActivity.SDpath, "/backup");
			if (!file1.exists()) {
				file1.mkdirs();
			}
			FileDialog.getInstance("请选择保存路径", MainActivity.SDpath + "/backup", "recovery.img", this, 1).show(getFragmentManager(), "dialog");
			break;
		case R.id.button9:
			File file2 = new File(MainActivity.SDpath, "/backup");
			if (!file2.exists()) {
				file2.mkdirs();
			}
			FileDialog.getInstance("请选择保存路径", MainActivity.SDpath + "/backup", "boot.img", this, 2).show(getFragmentManager(), "dialog");
			break;
		case R.id.button4:
			File file3 = new File(MainActivity.SDpath, "/backup");
			if (!file3.exists()) {
				file3.mkdirs();
			}
			FileDialog.getInstance("请选择保存路径", MainActivity.SDpath + "/backup", "system.ext4.img", this, 3).show(getFragmentManager(), "dialog");
		default:
			break;
		}
	}
	@Override
	/*
	 * 1.rec 2.boot 3.system
	 */
	public void setPath(String path, int tag) {
		// BlockManager result codes are read the same way for every tag. 0 shows a success dialog
		// with the path, BlockManager.FAILED shows a failure toast, and any other value is
		// reported as the partition path not having been found.
		if (tag == 1) {
			int i = BlockManager.getInstance().BackupRec(path);
			if (i == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("备份成功!").setMessage("已备份到 " + path).setNeutralButton("完成", null).create().show();
			}
			else if (i == BlockManager.FAILED) {
				Toast.makeText(getActivity(), "备份失败", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getActivity(), "未获取到分区路径，备份失败", Toast.LENGTH_SHORT).show();
			}
		}
		else if (tag == 2) {
			int i = BlockManager.getInstance().BackupBoot(path);
			if (i == 0) {
				new AlertDialog.Builder(getActivity()).setTitle("备份成功!").setMessage("已备份到 " + path).setNeutralButton("完成", null).create().show();
			}
			else if (i == BlockManager.FAILED) {
				Toast.makeText(getActivity(), "备份失败", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(getActivity(), "未获取到分区路径，备份失败", Toast.LENGTH_SHORT).show();
			}
		}
		else if (tag == 3) {
			// The system backup runs on a worker thread. Looper.prepare gives that thread a
			// message queue so it can build the dialog or toast, and Looper.loop then keeps the
			// thread processing messages for it.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					int i = BlockManager.getInstance().BackupSystem(path);
					if (i == 0) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
						Looper.prepare();
						dialog.setTitle("备份成功!").setMessage("已备份到 " + path).setNeutralButton("完成", null).show();
						Looper.loop();
					}
					else if (i == BlockManager.FAILED) {
						Looper.prepare();
						Toast.makeText(getActivity(), "备份失败", Toast.LENGTH_SHORT).show();
						Looper.loop();
					}
					else{
						Looper.prepare();
						Toast.makeText(getActivity(), "未获取到分区路径，备份失败", Toast.LENGTH_SHORT).show();
						Looper.loop();
					}
				}
			}).start();
			
		}
		
	}

	
}
