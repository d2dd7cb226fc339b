/*
 * Lets the user pick a folder that the unpack screen created under the app's img directory and
 * rebuild an image from it, choosing the output type with a second spinner. RECOVERY/BOOT goes
 * through imgTool.Repack to a user-chosen file. SYSTEM.IMG runs make_ext4fs in the folder to
 * produce system.img there. system.new.dat does the same, then converts system.img with a bundled
 * Python img2sdat.py into an out subfolder. Each build runs on its own thread behind a progress
 * dialog and reports back with a toast, using the selected folder name read from spinner1 at run
 * time.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.ShellUtils;
import com.ef.azjl.utils.imgTool;

import java.io.File;

public class Fragment_img_repack extends Fragment implements View.OnClickListener ,FileDialog.pathListener{
	Spinner spinner1,img_type;
	Button pack,saveFile;
	TextView saveFile_edit;
	imgTool imgTool = new imgTool();
	/**
	 * Parent directory whose subfolder names fill spinner1; each selected name is appended to it
	 * to locate an unpacked image.
	 */
	String imgPath=MainActivity.SDpath+"/img/";

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_img_repack,container,false);
		
		spinner1 = (Spinner)v.findViewById(R.id.spinner1);
		img_type = (Spinner)v.findViewById(R.id.spinner2);
		pack = (Button)v.findViewById(R.id.button6);
		saveFile = (Button)v.findViewById(R.id.save_path);
		saveFile_edit = (EditText)v.findViewById(R.id.save_path_edit);

		saveFile.setOnClickListener(this);
		// File.list() returns null when the img directory is missing or unreadable, and an empty
		// array when nothing is unpacked yet; a single empty entry keeps the spinner non-empty so
		// getSelectedItem() always has an item.
		String[] list =new File(imgPath).list();
		if (list == null || list.length == 0) {
			list = new String[] { "" };
		}
		ArrayAdapter ad = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, list);
		spinner1.setAdapter(ad);
		spinner1.setSelection(0, true);
			
		pack.setOnClickListener(this);		
		// Default output is SDpath plus the selected folder name plus ".img", e.g. folder "img_42"
		// gives SDpath/img_42.img.
		saveFile_edit.setText(MainActivity.SDpath+"/"+spinner1.getSelectedItem().toString() +".img");

		// The third type entry (index 2) hides the save-path field and button; any other entry
		// shows them again.
		img_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				if (position==2){
					saveFile_edit.setVisibility(View.GONE);
					saveFile.setVisibility(View.GONE);
				}else{
					saveFile_edit.setVisibility(View.VISIBLE);
					saveFile.setVisibility(View.VISIBLE);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
				
        });
		// Rewrites the save path whenever another folder is picked, which also replaces any path
		// chosen through the file dialog.
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {						
					saveFile_edit.setText(MainActivity.SDpath+"/"+spinner1.getSelectedItem().toString() +".img");
				
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}

        });
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			
			case R.id.button6:{
				// A folder containing system.ext4.img was unpacked as a system image, so the boot
				// repack is refused for it.
				if ("RECOVERY/BOOT".equals(img_type.getSelectedItem().toString()) ){
					if (new File(imgPath + spinner1.getSelectedItem().toString() + "/system.ext4.img").exists()){
						Toast.makeText(getActivity(), "镜像类型请选择system.img或system.new.dat", Toast.LENGTH_SHORT).show();
						return ;	
					}
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在打包！请稍等！", false, false);	
				
						new Thread(new Runnable(){
							@Override
							public void run(){
								new File(saveFile_edit.getText().toString()).delete();
								// Repack reads the selected unpacked folder and writes the save
								// path; only a return of 1 counts as success, and any other value
								// is printed.
								int result=imgTool.Repack(imgPath + spinner1.getSelectedItem().toString(), saveFile_edit.getText().toString());
								if(result == 1){
									System.out.println("boot size="+new File(saveFile_edit.getText().toString()).length());
									// Toast.makeText needs a Looper on the calling thread, so this
									// worker thread prepares one and then loops to process the
									// toast.
									Looper.prepare();
									dialog.cancel();
									Toast.makeText(getActivity(),"打包成功!已保存到sd卡下的azjl/img/" + spinner1.getSelectedItem().toString() + ".img", Toast.LENGTH_SHORT).show();
									Looper.loop();	
									}else{
									System.out.println(result);
									Looper.prepare();
									dialog.cancel();
									Toast.makeText(getActivity(),"打包失败!", Toast.LENGTH_SHORT).show();
									Looper.loop();	
								}							
							}		
						}).start();

				}else if("SYSTEM.IMG".equals(img_type.getSelectedItem().toString())){
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在解包！请稍等！", false, false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							// The raw image kept from unpacking gives the size passed to -l, so
							// the rebuilt image gets the same length as the one it came from.
							File rimg=new File(imgPath+spinner1.getSelectedItem().toString()+ "/system.ext4.img");
							String[] command=null;
							// When file_contexts sits in the folder it is passed with -S;
							// otherwise the image is built without it.
							if (new File(imgPath+spinner1.getSelectedItem().toString(),"file_contexts").exists()){
								command = new String[]{
										"cd " + quoteForShell(imgPath+spinner1.getSelectedItem().toString()),
										"make_ext4fs -T 0 -S file_contexts -l " + rimg.length()+" -s -a system system.img system/"}; }
							else{
								command = new String[]{
										"cd " + quoteForShell(imgPath+spinner1.getSelectedItem().toString()),
										"make_ext4fs -T 0 -l " + rimg.length()+" -s -a system system.img system/"};}
							ShellUtils.CommandResult cr= ShellUtils.execCommand(command, false);
							if(cr.result!=0){
								// A failed build removes any partial system.img so it is not
								// mistaken for output.
								new File(imgPath+spinner1.getSelectedItem().toString(),"system.img").delete();
								Looper.prepare();
								dialog.cancel();
								Toast.makeText(getActivity(),"打包失败: " + cr.errorMsg, Toast.LENGTH_SHORT).show();
								Looper.loop();	
							}else{
								Looper.prepare();
								dialog.cancel();
								Toast.makeText(getActivity(),"完成,已保存到 " +imgPath + spinner1.getSelectedItem().toString() + "/system.img", Toast.LENGTH_LONG).show();
								Looper.loop();		
							}		
						}
					}).start();	
				}else if("system.new.dat".equals(img_type.getSelectedItem().toString())){
					final ProgressDialog dialog =ProgressDialog.show(getActivity(),null, "正在打包！请稍等！", false, false);
					new Thread(new Runnable(){
						@Override
						public void run() {
							// Only devices whose CPU_ABI contains "arm" run this path; others get
							// a toast.
							if ((android.os.Build.CPU_ABI).indexOf("arm") != -1) {
								File rimg=new File(imgPath+spinner1.getSelectedItem().toString()+ "/system.ext4.img");
								String[] command=null;
							if (new File(imgPath+spinner1.getSelectedItem().toString(),"file_contexts").exists()){
									command = new String[]{
										"cd " + quoteForShell(imgPath+spinner1.getSelectedItem().toString()),
										"make_ext4fs -T 0 -S file_contexts -l " + rimg.length()+" -s -a system system.img system/"}; }
								else{
								    command = new String[]{
										"cd " + quoteForShell(imgPath+spinner1.getSelectedItem().toString()),
										"make_ext4fs -T 0 -l " + rimg.length()+" -s -a system system.img system/"};}
								ShellUtils.CommandResult cr= ShellUtils.execCommand(command, false);
								if(cr.result!=0){
									new File(imgPath+spinner1.getSelectedItem().toString(),"system.img").delete();
									Looper.prepare();
									dialog.cancel();
									Toast.makeText(getActivity(),"打包失败: " + cr.errorMsg, Toast.LENGTH_SHORT).show();
									Looper.loop();	
								}

								String python="python";
								// From Lollipop (API 21) the platform accepts only
								// position-independent executables, so the PIE build of Python is
								// chosen there.
								if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
									python="python-with-pie";
								}
								// PATH, PYTHONHOME, PYTHONPATH and LD_LIBRARY_PATH point the
								// bundled Python 2.7 at its own libraries before img2sdat.py runs
								// from its directory.
								String[] commands = new String[]{
										"export PATH=$PATH:" + MainActivity.PythonPath + "/bin",
										"export PYTHONHOME=" + MainActivity.PythonPath,
										"export PYTHONPATH=$PYTHONHOME/lib/python2.7/lib-dynload:$PYTHONHOME/lib/python2.7",
										"export LD_LIBRARY_PATH=$PYTHONHOME/lib:$LD_LIBRARY_PATH",
										"cd " + MainActivity.PythonPath,
										python+" img2sdat.py " + quoteForShell(imgPath + spinner1.getSelectedItem().toString() + "/system.img") + " " + quoteForShell(imgPath + spinner1.getSelectedItem().toString() + "/out")
								};
								// The out folder is created before the script writes its results
								// into it.
								new File(imgPath + spinner1.getSelectedItem().toString() + "/out").mkdirs();
								 cr= ShellUtils.execCommand(commands, false);
								// The intermediate system.img is deleted whether or not the
								// conversion succeeded; only the out folder is kept.
								new File(imgPath + spinner1.getSelectedItem().toString() + "/system.img").delete();
								if(cr.result==0){
									Looper.prepare();
									Toast.makeText(getActivity(),"完成,已保存到 " + imgPath + spinner1.getSelectedItem().toString() + "/out 下", Toast.LENGTH_SHORT).show();
									dialog.dismiss();
									Looper.loop();
								}else{
									Looper.prepare();
									Toast.makeText(getActivity(),"错误：" + cr.errorMsg, Toast.LENGTH_SHORT).show();
									System.out.println(cr.errorMsg);
									dialog.dismiss();
									Looper.loop();
								}
							} else {
								Looper.prepare();
								dialog.cancel();
								Toast.makeText(getActivity(),"暂只支持ARM构架的机型!", Toast.LENGTH_SHORT).show();
								Looper.loop();
							}
						}
					}).start();
				}

			} break;
			case R.id.save_path:{
				
				// The dialog starts in SDpath with the current default file name, and the chosen
				// path comes back through setPath.
				FileDialog.getInstance("保存文件",MainActivity.SDpath,spinner1.getSelectedItem().toString() +".img",this,0).show(getFragmentManager(),"dialog");

			}break;
			default:
				break;
		}
		
	}
	@Override
	public void setPath(String path,int tag){
		saveFile_edit.setText(path);

	}

	/**
	 * Wraps the string in single quotes and turns each quote into '\'' so the shell reads it as
	 * one word, e.g. it's becomes 'it'\''s'.
	 */
	private static String quoteForShell(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	
}
