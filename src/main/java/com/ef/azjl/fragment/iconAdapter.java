/*
 * Supplies the rows of a fixed menu of ten tools, each shown as a title with an icon from a
 * drawable resource; the titles and icons are paired by position.
 */
package com.ef.azjl.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.azjl.R;

class iconAdapter extends BaseAdapter{
    Context context;
    String[] list = {"镜像管理器","一键移植","APKIDE","重启手机","关机","重启至RECOVERY","文件管理器","APK/ZIP签名","Zipalign优化","Build编辑器"};
    /**
     * Paired with list by index, so both arrays must keep the same order; getCount uses
     * list.length, so a shorter icon array would fail in getView.
     */
    int[] icon = {R.drawable.image_manager,R.drawable.auto,R.drawable.apktool,R.drawable.open_moblie,R.drawable.close_moblie,R.drawable.reboot_to_rec,R.drawable.file_manager,R.drawable.sign,R.drawable.zipalign_you_hua,R.drawable.build_edit};

    public iconAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call and ignores the view passed in.
        view = LayoutInflater.from(context).inflate(R.layout.list_icon,null);
        TextView title = (TextView) view.findViewById(R.id.list_title);
        title.setText(list[i]);
        ImageView imageView = (ImageView) view.findViewById(R.id.list_icon);
        imageView.setImageResource(icon[i]);
        return view;
    }
}
