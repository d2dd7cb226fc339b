/*
 * Binds a caller-owned list of BuildInfo entries to a RecyclerView row layout that has key and
 * value TextViews. Each row forwards clicks and long clicks to the optional listeners with the
 * entry's key, value and current adapter position. removeItem and addItem change the list and send
 * the matching notify call, so the view animates without a full redraw.
 */
package com.ef.azjl.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ef.azjl.R;
import com.ef.azjl.model.BuildInfo;

import java.util.List;

/**
 * The entries of BuildEditorActivity. Positions match the order of the file's entry lines, so
 * new entries are appended at the end.
 */
public class BuildInfoAdapter2 extends RecyclerView.Adapter<BuildInfoAdapter2.Holder> {
    private Context context;
    private int layout;
    /**
     * The caller's list itself, so removeItem and addItem also change the caller's data.
     */
    private List<BuildInfo> list;
    private OnItemClickListener onItemClickListener;
    private OnLongClickListener onLongClickListener;

    public interface OnItemClickListener {
        void onClick(String key, String value, int pos);
    }

    public interface OnLongClickListener {
        void onLongClick(String key, String value, int pos);
    }

    public BuildInfoAdapter2(Context context, int layout, List<BuildInfo> list) {
        this.context = context;
        this.layout = layout;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnLongClickListener(OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public BuildInfo getItem(int pos) {
        return list.get(pos);
    }

    /**
     * pos must be a valid index; the RecyclerView is told about that one removal only.
     */
    public void removeItem(int pos) {
        list.remove(pos);
        notifyItemRemoved(pos);
    }

    public void addItem(String key, String value) {
        list.add(new BuildInfo(key, value));
        // After the append, the new entry's index is size - 1; for example, with 3 entries the new
        // one is at index 3.
        notifyItemInserted(list.size() - 1);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final BuildInfo info = list.get(position);
        holder.key.setText(info.getKey());
        holder.value.setText(info.getValue());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the row's current index even after earlier rows
                    // were removed, which the bound position would not; during a pending layout
                    // change it can be RecyclerView.NO_POSITION (-1).
                    onItemClickListener.onClick(info.getKey(), info.getValue(), holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongClickListener != null) {
                    onLongClickListener.onLongClick(info.getKey(), info.getValue(), holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the key and value views once per inflated row, so binding does not search for them
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView key, value;

        Holder(View itemView) {
            super(itemView);
            key = (TextView) itemView.findViewById(R.id.key);
            value = (TextView) itemView.findViewById(R.id.value);
        }
    }
}
