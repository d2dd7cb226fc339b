/*
 * Lets the user choose a boot/recovery image, a sparse system image or a system.new.dat and unpack
 * it into a fresh img_N folder under the app's img directory, the folders the repack screen lists.
 * The file dialog sets the path and guesses the type spinner from the file name. Each unpack runs
 * on its own thread behind a progress dialog. The system image and dat paths first produce a raw
 * system.ext4.img, then mount it with busybox and copy its tree to a system folder. Results come
 * back as toasts or as snackbars sent through a weakly held handler.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.Activity_zaiTi;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.ef.azjl.utils.Tool;
import com.ef.azjl.utils.imgTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Random;

public class Fragment_img_unpack extends Fragment implements View.OnClickListener,FileDialog.pathListener {
	Spinner spinner;
	Button liuLan3, unpack;
	public CoordinatorLayout layout;
	EditText imgPath;
	imgTool imgTool = new imgTool();
	/**
	 * Sends snackbar or toast messages to the thread whose Looper was current when the fragment
	 * was constructed.
	 */
	Handler mhandler=new handler(this);
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_img_unpack, container,false);

		imgPath = (EditText) v.findViewById(R.id.img_path);
		spinner = (Spinner) v.findViewById(R.id.spinner);

		liuLan3 = (Button) v.findViewById(R.id.liu_lan3);
		unpack = (Button) v.findViewById(R.id.unpack);
		layout = (CoordinatorLayout) v.findViewById(R.id.layout);
		liuLan3.setOnClickListener(this);
		unpack.setOnClickListener(this);
		spinner.setSelection(0, true);

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.liu_lan3:{
					FileDialog.getInstance("请选择镜像文件!", this, 1).show(getFragmentManager(), "dialog");	
				} break;
			case R.id.unpack:
                // An empty path stops the unpack before any thread starts.
                if ("".equals(imgPath.getText().toString())) {
					Toast.makeText(getActivity(), "请选择镜像文件", Toast.LENGTH_SHORT).show();
				}
				else if ("RECOVERY/BOOT".equals(spinner.getSelectedItem().toString())) {
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在解包！请稍等！", false, false);
					
					
						new Thread(new Runnable(){
							@Override
							public void run() {
								// Each unpack gets a new folder name; its last part is what the
								// repack screen later lists.
								String path=getRandomPath() ;
								System.out.println("boot size="+new File(imgPath.getText().toString()).length());
								// Only a return of 1 from Unpack is treated as success.
								int i = imgTool.Unpack(imgPath.getText().toString(), path);
								if( i == 1){
									Looper.prepare();
									dialog.cancel();
									Toast.makeText(getActivity(),"解包成功!已解包到" + path + " ，最后的文件夹名将作为打包时区分个IMG的标志", Toast.LENGTH_LONG).show();
									Looper.loop();
										
								}else{
									Looper.prepare();
									dialog.cancel();
									Toast.makeText(getActivity(),"解包失败!", Toast.LENGTH_SHORT).show();
									Looper.loop();	
								}			
							}	
						}).start();

				}
				else if ("SYSTEM.IMG".equals(spinner.getSelectedItem().toString())) {
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在解包！请稍等！", false, false);
					
					new Thread(new Runnable(){
						@Override
						public void run() {
							String path=getRandomPath() ;
							// The toasts below are shown from this worker thread, so it needs its
							// own Looper; loop runs once every branch has queued its toast.
							Looper.prepare();
							// simg2img writes the raw image into the new folder; its name and
							// length are what repack later uses for make_ext4fs.
							int i=imgTool.simg2img(imgPath.getText().toString(),path+"/system.ext4.img");
							if (i==1){
								File mFile=new File(path+"/tmp/system");
								mFile.mkdirs();
								// The raw image is mounted with the app's busybox, its tree
								// copied to path/system, the layout the repack screen builds from,
								// and unmounted, so the delete below removes the mount point. The
								// shell exits with the status of the mount and the copy.
								String[] comm={"cd "+quoteForShell(getActivity().getFilesDir().getPath()),
									"./busybox mount "+quoteForShell(path+"/system.ext4.img")+" "+quoteForShell(mFile.getPath())
										+" && cp -rf "+quoteForShell(mFile.getPath())+" "+quoteForShell(path),
									"r=$?",
									"./busybox umount "+quoteForShell(mFile.getPath()),
									"exit $r"};
								ShellUtils.CommandResult cr=ShellUtils.execCommand(comm,true);
								// Removes the now-unmounted mount point so only the copied system
								// tree remains.
								mFile.delete();
								dialog.cancel();
								if (cr.result==0){
									// On success the copied folder opens in Activity_zaiTi in
									// browse mode.
									Intent intent=new Intent(getActivity(),Activity_zaiTi.class);
									intent.putExtra("path",path);
									intent.putExtra("action","browse");
									startActivity(intent);
									Toast.makeText(getActivity(),"解包成功!已解包到" + path + " ，最后的文件夹名将作为打包时区分个IMG的标志", Toast.LENGTH_LONG).show();
								}else{
									Toast.makeText(getActivity(),"错误：" + cr.errorMsg, Toast.LENGTH_SHORT).show();
								}
							}else{
								dialog.cancel();
								Toast.makeText(getActivity(),"解包失败!\n注意：本功能是解simg，不是rimg", Toast.LENGTH_SHORT).show();
							}
							Looper.loop();
						}
					}).start();
				} 
				else if ("system.new.dat".equals(spinner.getSelectedItem().toString())) {
					
					// The transfer list must sit beside the dat, e.g. /sdcard/x/system.new.dat
					// needs /sdcard/x/system.transfer.list.
					if (!new File(imgPath.getText().toString().replaceFirst("/system.new.dat", "/system.transfer.list")).exists()){
						mhandler.sendMessage(mhandler.obtainMessage(1,"未发现system.transfer.list，请将其与dat放在同目录"));							
						return;
							
					}
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在解包！请稍等！", false, false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							String path=getRandomPath();
							// The folder is created first because sdat2img writes system.ext4.img
							// inside it.
							new File(path).mkdirs();
							Looper.prepare();
							String list=imgPath.getText().toString().replaceFirst("/system.new.dat", "/system.transfer.list");
							// sdat2img rebuilds the raw image from the transfer list and dat;
							// false skips the mount and copy.
							if (Tool.sdat2img(list, imgPath.getText().toString(), path+"/system.ext4.img")){
								File mFile=new File(path+"/tmp/system");
								mFile.mkdirs();
								String[] comm={"cd "+quoteForShell(getActivity().getFilesDir().getPath()),
									"./busybox mount "+quoteForShell(path+"/system.ext4.img")+" "+quoteForShell(mFile.getPath())
										+" && cp -rf "+quoteForShell(mFile.getPath())+" "+quoteForShell(path),
									"r=$?",
									"./busybox umount "+quoteForShell(mFile.getPath()),
									"exit $r"};
								ShellUtils.CommandResult cr=ShellUtils.execCommand(comm,true);
								mFile.delete();
								dialog.dismiss();
								if (cr.result==0){
									// A zero exit status alone is not trusted: the copied system
									// folder must exist and hold at least one entry.
									mFile=new File(path+"/system");
									if (mFile.list()!=null){
										if (mFile.list().length==0){
											mhandler.sendMessage(mhandler.obtainMessage(1,"失败"));	
										}else{
											mhandler.sendMessage(mhandler.obtainMessage(1,"完成"));	
										}
									}else
									{
										mhandler.sendMessage(mhandler.obtainMessage(1,"失败"));	
									}
									
								}else{
									mhandler.sendMessage(mhandler.obtainMessage(1,"错误：" + cr.errorMsg));	
								}	
								}else{
								dialog.dismiss();
								mhandler.sendMessage(mhandler.obtainMessage(1,"解包失败"));	
							}		
							Looper.loop();
						}
					}).start();
				}
			break;
			default:
				break;
		}

	}

	private static String quoteForShell(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Picks SDpath/img/img_N with N from 0 to 9998, calling itself again until the folder does not
	 * exist yet.
	 */
	public String getRandomPath() {
		String path=MainActivity.SDpath + "/img/img_" + new Random().nextInt(9999) ;
		if (new File(path).exists()){
			path=getRandomPath();
		}
		return path;
	}
	
	@Override
	public void setPath(String path,int tag){
		imgPath.setText(path);
		if (path.endsWith(".new.dat")){
			spinner.setSelection(2, true);
		}else if (path.endsWith("system.img")){
			spinner.setSelection(1, true);
		}else if (path.endsWith(".img")){
			spinner.setSelection(0, true);	
		}
	}
	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; what 0 shows a toast,
	 * what 1 a snackbar on layout.
	 */
	static class handler extends Handler{
		WeakReference<Fragment_img_unpack> weak;
		public handler(Fragment_img_unpack fragment) {
			weak=new WeakReference<Fragment_img_unpack>(fragment);
		}
		public void handleMessage(Message msg){
			// Messages arriving after the fragment has been collected are dropped.
			if (weak.get()!=null){
				switch (msg.what){
					case 0:
						Toast.makeText(weak.get().getActivity(),(CharSequence)msg.obj,Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Snackbar.make(weak.get().layout,(CharSequence)msg.obj,Snackbar.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}	
		}
	}
}
