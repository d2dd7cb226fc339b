/*
 * Builds a new boot or recovery image by merging an official image with a third-party one. The
 * official image is either backed up from the device's recovery or boot partition through
 * BlockManager or picked from the SD card. Both images are unpacked with imgTool. The official
 * kernel, and the official recovery.fstab when both ramdisks contain one, are copied into the
 * third-party tree, which is then repacked to the output path. The start button runs this on a
 * worker thread that reports through showSnackBar to mhandler, while FileDialog picks return
 * through setPath by tag 1 to 3.
 */
package com.ef.azjl.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ef.azjl.R;
import com.ef.azjl.activity.MainActivity;
import com.ef.azjl.utils.BlockManager;
import com.ef.azjl.utils.FileDialog;
import com.ef.azjl.utils.Tool;
import com.ef.azjl.utils.imgTool;

import java.io.File;

public class Fragment_auto_rec extends Fragment  implements View.OnClickListener,AdapterView.OnItemClickListener,FileDialog.pathListener
{
	/**
	 * guanFang picks the official source: 0 backs up recovery, 1 backs up boot, 2 uses a file.
	 * diSanFang picks the third-party source: 0 is the server, 1 is the SD card.
	 */
	Spinner diSanFang,guanFang;
	Button liuLan1,liuLan2,kaishi,liuLan3;
	/**
	 * luJing1 holds the official image path, luJing2 the third-party image path and luJing3 the
	 * output path; the worker thread reads them directly.
	 */
	EditText luJing1,luJing2,luJing3;
	LinearLayout guanFangLuJing,diSanFangLuJing;
    private CoordinatorLayout layout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v= inflater.inflate(R.layout.fragment_auto_rec, container, false);
		guanFang=(Spinner) v.findViewById(R.id.spinner3);
		diSanFang=(Spinner) v.findViewById(R.id.spinner4);
		guanFangLuJing=(LinearLayout) v.findViewById(R.id.linearLayout);
		diSanFangLuJing=(LinearLayout) v.findViewById(R.id.linearLayout1);
		liuLan1=(Button) v.findViewById(R.id.button10);
		liuLan2=(Button) v.findViewById(R.id.button11);
		liuLan3=(Button) v.findViewById(R.id.button13);
		kaishi=(Button) v.findViewById(R.id.button12);
		luJing1=(EditText) v.findViewById(R.id.editText6);		
		luJing2=(EditText) v.findViewById(R.id.editText8);
		luJing3=(EditText) v.findViewById(R.id.editText9);		
		// Pre-fills the output field, so the empty check in the worker only fails if the user
		// clears it.
		luJing3.setText(MainActivity.SDpath + "/new.img");
		liuLan1.setOnClickListener(this);
		liuLan2.setOnClickListener(this);
		liuLan3.setOnClickListener(this);
		kaishi.setOnClickListener(this);
        // The order of these labels is significant: run() compares the selected positions 0, 1 and
        // 2 against this list, and the second spinner's positions 0 and 1 likewise.
        guanFang.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[] {"从本机获取REC", "从本机获取BOOT", "从SD卡获取"}));
        diSanFang.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, new String[] {"从服务器获取", "从SD卡获取"}));
		guanFang.setSelection(0, true);
        diSanFang.setSelection(0, true);
        layout = (CoordinatorLayout) v.findViewById(R.id.layout);


        guanFang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// Positions 0 and 1 take the image from the device, so the path row is hidden
					// and only position 2 shows it; the single | evaluates both comparisons but
					// gives the same result as ||.
					if(position==0|position==1){
						guanFangLuJing.setVisibility(View.GONE);
					}else{
						
						guanFangLuJing.setVisibility(View.VISIBLE);		
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
	
	diSanFang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the server option, which needs no local path, so the third-party
				// path row is hidden.
				if(position==0){
					diSanFangLuJing.setVisibility(View.GONE);
				}else{

					diSanFangLuJing.setVisibility(View.VISIBLE);		
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		return v;
    }
	@Override
	public void onClick(View view)
	{
		// button10, button11 and button13 open a FileDialog with tags 1, 2 and 3, which setPath
		// uses to choose the field to fill.
		switch(view.getId())
		{
			case R.id.button10:
				FileDialog.getInstance("请选择官方IMG", this, 1).show(getFragmentManager(), "dialog");
				break;
			case R.id.button11:
				FileDialog.getInstance("请选择第三方IMG", this, 2).show(getFragmentManager(), "dialog");
				break;
			case R.id.button13:
				// The save dialog starts in SDpath with "new.img" as the proposed name, matching
				// the default set in onCreateView.
				FileDialog.getInstance("请选择保存路径", MainActivity.SDpath, "new.img", this, 3).show(getFragmentManager(), "dialog");
				break;	
			case R.id.button12:
                // The worker thread dismisses pd itself on every exit path, including each early
                // return.
                final ProgressDialog pd= ProgressDialog.show(getActivity(),null,"正在移植");  //  弹出进度条
                new Thread(new Runnable(){
                    @Override
                    public void run()
                    {
                        BlockManager blockManager = BlockManager.getInstance();
                        String guanfang = null;
                        // Gives this worker thread a looper. Its messages all go through mhandler,
                        // so on the success path the looper is quit before Looper.loop(), which
                        // then returns and the thread ends; the early returns never reach it.
                        Looper.prepare();
                        // The server option only reports that no data is available and stops
                        // before any image work.
                        if(diSanFang.getSelectedItemPosition()==0){
                            showSnackBar("服务器暂无任何数据，敬请期待");
                            pd.dismiss();
                            return;
                        }else{
                            if(guanFang.getSelectedItemPosition() == 0)
                            {
                                // The backup is written to SDpath/tmp.img; only BLOCKNOFOUND and
                                // FAILED abort, and any other return value is taken as success.
                                int n = blockManager.BackupRec(MainActivity.SDpath + "/tmp.img");
                                if(n == BlockManager.BLOCKNOFOUND)
                                {
                                    showSnackBar("获取分区路径失败，请从本地选择img");
                                    pd.dismiss();
                                    return;
                                }
                                if(n == BlockManager.FAILED)
                                {
                                    showSnackBar("备份RECOVERY失败，请从本地选择img");
                                    pd.dismiss();
                                    return;
                                }
                                guanfang = MainActivity.SDpath + "/tmp.img";
                            }
                            else if(guanFang.getSelectedItemPosition() == 1)
                            {
                                int n=blockManager.BackupBoot(MainActivity.SDpath + "/tmp.img");
                                if(n == BlockManager.BLOCKNOFOUND)
                                {
                                    showSnackBar("获取分区路径失败，请从本地选择img");
                                    pd.dismiss();
                                    return;
                                }
                                if(n == BlockManager.FAILED)
                                {
                                    showSnackBar("备份BOOT失败，请从本地选择img");
                                    pd.dismiss();
                                    return;
                                }
                                guanfang = MainActivity.SDpath + "/tmp.img";	
                            }
                            else if(guanFang.getSelectedItemPosition() == 2)
                            {
                                // This checks only that a path was entered; whether the file
                                // exists is left to Unpack.
                                if(luJing1.getText().toString().equals(""))
                                {
                                    showSnackBar("请选择官方镜像");
                                    pd.dismiss();
                                    return;
                                }
                                guanfang = luJing1.getText().toString();
                            }
                            if(luJing2.getText().toString().equals(""))
                            {
                                showSnackBar("请选择第三方镜像");
                                pd.dismiss();
                                return;
                            }
                            if(luJing3.getText().toString().equals(""))
                            {
                                showSnackBar("请输入镜像保存路径");
                                pd.dismiss();
                                return;
                            }
                            imgTool it = new imgTool();
                            // Unpack is treated as successful only when it returns 1. The official
                            // image goes to tmp/guanfang and the third-party image to
                            // tmp/disanfang. An abort here returns before the deletion steps
                            // further down.
                            int n = it.Unpack(guanfang, MainActivity.SDpath + "/tmp/guanfang");
                            if(n != 1)
                            {
                                showSnackBar("解包官方镜像失败");
                                pd.dismiss();				
                                return;
                            }              
                            n = it.Unpack(luJing2.getText().toString(), MainActivity.SDpath + "/tmp/disanfang");
                            if(n != 1)
                            {
                                showSnackBar("解包第三方镜像失败");
                                pd.dismiss();
                                return;
                            }
                            // The official kernel overwrites the unpacked third-party kernel
                            // whether or not the fstab step below runs.
                            Tool.copyFile(MainActivity.SDpath + "/tmp/guanfang/kernel", MainActivity.SDpath + "/tmp/disanfang/kernel");
                            it.unRamdisk(MainActivity.SDpath + "/tmp/guanfang");
                            // The check relies on unRamdisk leaving the ramdisk contents under
                            // ram_disk inside the given directory.
                            File file = new File(MainActivity.SDpath + "/tmp/guanfang/ram_disk/etc/recovery.fstab");
                            // The fstab is copied only when both ramdisks contain
                            // etc/recovery.fstab. Otherwise the third-party ramdisk is neither
                            // unpacked nor repacked, and only the kernel differs from the
                            // third-party image.
                            if(file.exists())
                            {
                                it.unRamdisk(MainActivity.SDpath + "/tmp/disanfang");
                                file = new File(MainActivity.SDpath + "/tmp/disanfang/ram_disk/etc/recovery.fstab");
                                if(file.exists())
                                {
                                    Tool.copyFile(MainActivity.SDpath + "/tmp/guanfang/ram_disk/etc/recovery.fstab", MainActivity.SDpath + "/tmp/disanfang/ram_disk/etc/recovery.fstab");
                                    // reRamdisk runs only on this path, after the official fstab
                                    // has replaced the third-party one.
                                    it.reRamdisk(MainActivity.SDpath + "/tmp/disanfang/ram_disk");
                                }
                            }
                            // The result stays in n and is read again after cleanup to decide
                            // whether to post the completion message.
                            n = it.Repack(MainActivity.SDpath + "/tmp/disanfang/", luJing3.getText().toString());
                            if(n != 1)
                            {
                                // There is no return here, so a failed repack still runs the
                                // cleanup; only a successful one posts the completion message.
                                showSnackBar("打包镜像失败");
                            }
                            // Both unpack trees are removed on success and on a failed repack
                            // alike.
                            Tool.deleteDirectory(MainActivity.SDpath + "/tmp/guanfang");
                            Tool.deleteDirectory(MainActivity.SDpath + "/tmp/disanfang");
                            // tmp.img exists only when the official image was backed up from the
                            // device (positions 0 and 1); the exists check covers the file option.
                            file = new File(MainActivity.SDpath,"tmp.img");
                            if(file.exists()){
                                file.delete();
                            }
                            if(n == 1)
                            {
                                showSnackBar("移植完成，已保存到 "+luJing3.getText().toString());
                            }
                            pd.dismiss();	
                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                    }
                }).start();
                break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	@Override
	public void setPath(String path, int tag)
	{
		// The tag comes from the getInstance call in onClick; any tag other than 1, 2 or 3 is
		// ignored.
		if(tag==1)
		{
			luJing1.setText(path);
		}
		else if(tag==2){
			luJing2.setText(path);
		}
		else if(tag==3){
			luJing3.setText(path);
		}
	}
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Messages sent from the worker are therefore handled there rather than on the worker's own
     * looper.
     */
    Handler mhandler=new Handler(){
        @Override
        public void handleMessage(Message msg)
        {    
            // msg.obj is always the String passed to showSnackBar; layout is the CoordinatorLayout
            // found in onCreateView.
            Snackbar.make(layout,(String)msg.obj,Snackbar.LENGTH_SHORT).show();
        }
    };
    /**
     * This is safe to call from the worker thread because it only posts a message, with what=0 and
     * the text as obj, instead of touching the view.
     */
    public void showSnackBar(String text){
        mhandler.sendMessage(mhandler.obtainMessage(0,text));
    }
}
